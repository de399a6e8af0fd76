/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives a bound AudioService by sending it start-service intents while mirroring its state from
 * local broadcasts. The playlist comes from Radio114399_PlaylistManager, which loads, expands and
 * saves it in the background and reports back through PlaylistManagerReceiver; each result is
 * pushed into the audio service by syncServicePlaylist and then shown by refreshPlaylistAdapter.
 * onStart binds the audio and cache services and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so audioService may be null whenever a handler runs. Context-menu
 * actions run a chain of permission steps before setting a track as a sound, or open a track-info
 * flow: a progress dialog starts a background task, a callback fills the trackInfo fields, and the
 * info dialog displays them. After each playback state change, CacheSyncTask brings the rows'
 * cache states into line with the player.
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

public class Radio114399
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable uses it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean defaultEnabled = true;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound action after the user returns.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 0x32;

    /**
     * Colour for the control icons and texts until applyToolbarTheme replaces it with a theme or
     * swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;

	/**
	 * Recomputed in applyToolbarTheme from the toolbar theme's accent, falling back to accentColor
	 * when the theme attribute does not resolve.
	 */
	private int themeColor = 0xDFFFFFFF;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the
     * inflated controls layout.
     */
    private int toolbarColor;

	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in the
	 * next onPause.
	 */
	private boolean configChanging;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are static so
	 * the nested static callbacks can dismiss the progress dialog by id.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sentinel meaning no explicit track was requested through the launch intent's AutoPlayTrack
     * extra.
     */
    private static final int UNKNOWN_TRACK_INDEX = -1;

    /**
     * Read once from the launch intent on a fresh start and consumed by whichever comes first,
     * refreshPlaylistAdapter or onServiceConnected, which reset it to the sentinel whether or not
     * playback was started.
     */
    private int autoPlayTrack = UNKNOWN_TRACK_INDEX;

    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 to start once
     * both the playlist and the service are available, and is cleared after the first attempt.
     */
    private boolean autoPlayPending;

    /**
     * The activity's own playlist; when the service already holds the same playlist, the service's
     * instance replaces it so index and state are shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Set only in onServiceConnected and cleared in onDestroy; it stays set across an unbind, so
     * isPlaylistActive and the controls may still consult it after onStop.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding marks a bind request that has been sent but not yet connected, so onStart
     * does not bind twice; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds bindService's return value, so it is true once the bind request is accepted, before
     * the connection arrives; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;

	/**
	 * Null until the options menu is built, and also when the refresh entry is removed; the
	 * progress helpers check it before expanding or collapsing the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist can
	 * be expanded and saved in the instance state.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;
	boolean showingTrackInfo;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
	 * and it survives rotation through the bundle.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Context-menu group and list index that wait for a permission or settings result; -1 in both
	 * means nothing is pending, and every exit path of the permission flow resets them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Item whose info is being fetched; it is saved as a parcelable so a rotation during the fetch
	 * reopens the progress dialog.
	 */
	AudioItem pendingItem;

	/**
	 * Background fetch behind the progress dialog; cancelling the dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask currentTask;
	/**
	 * The track-info strings are filled by the fetch callbacks, read by onPrepareDialog, and saved
	 * and restored through the bundle so the dialog can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private TrackInfoLoader pendingDialog;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Written by the stream callback's onError and read on the main thread; a live stream whose
	 * uri equals it skips the network fetch and shows empty stream info.
	 */
	volatile String lastBadHtml;

	/**
	 * String resource id of the app name, used as the station name in share text when no track
	 * text is available.
	 */
	int stationId = -1;
	/**
	 * Content view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	View trackInfoView;
	private Toast toast = null;
	/**
	 * View references are looked up lazily and several are nulled in onStop, so each use looks
	 * them up again when they are null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; the Stopped handling
	 * compares it with the no_track string.
	 */
	private String statusText;


	private boolean blinkVisible = false;
	/**
	 * These flags gate both which context-menu entries are added and whether the matching action
	 * runs; as initialised, only the share entries appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    /**
     * Only the most recently started sync task is kept here; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    // Makes the current time text blink while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick first applies the current flag, then flips it, so the text alternates
            // between shown and hidden; every caller of stop() also sets the view VISIBLE, because
            // a tick may have left it hidden.
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Checked before a track is set as a sound; when storage is not mounted, setTrackAsSound shows
	 * an error naming the sound type.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Treats a missing TelephonyManager as telephony present; only a device that reports
	 * PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks ringtone type 1.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this returns true and the
	 * settings-screen step is skipped.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

    /**
     * Expands the refresh action view to show progress; when the menu is not built yet, it defers
     * by setting startProgressWhenReady instead.
     */
    private void showRefreshProgress() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds a template playlist from the asset path and the current order, publishes it as the
     * manager's loaded playlist before starting the service, and asks the manager to expand it
     * from the four resource arrays and save it to the JSON file. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114399_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114399/radio_playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
	    Playlist defaultList = expander.build();
	    Radio114399_PlaylistManager.setLoadedPlaylist(defaultList);
	    intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114399_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114399_track_titles);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114399_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114399_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114399_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
	 * saved scroll position, and then tries any pending auto-play. Without a view it returns
	 * before doing any of this.
	 */
	private void refreshPlaylistAdapter() {
	    if (recyclerView == null) {
	        return;
        }

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio114399.this, Radio114399.this, Radio114399.this, playlist, R.layout.audio_list_row_radio114399));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play starts only when the service is stopped, or paused on a different playlist; an
		// ongoing or same-list paused session is left alone. For example, stopped with
		// autoPlayTrack 3 plays track 3, while paused on this list plays nothing, yet both clear
		// the request. The early return keeps autoPlayPending for onServiceConnected, and without
		// a playlist or service nothing is cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = UNKNOWN_TRACK_INDEX;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
                return;
            }
            autoPlayPending = false;
		}
	}

	/**
	 * Marks the index in the playlist, resolves the item through the adapter, hands the playlist
	 * to the service with player type 3 and auto-play off, then starts the play action with
	 * TRACK_INDEX. recyclerView must already be set, because its adapter is read without a null
	 * check.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(i) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", i);
			startService(intent);
			// Clearing the title view makes syncPlayerUi fetch the title from the service again
			// instead of keeping the old text.
			trackTitleView = null;
			// If the service is not yet bound, the same intent is used to bind, and
			// onServiceConnected syncs the UI; otherwise the UI is synced now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Does nothing unless the service holds this activity's playlist. A position of -1 means
	 * unknown and shows 0:00. While playing, the progress updater is removed and then posted again
	 * in one second, so repeated calls never stack duplicate tickers.
	 */
	private void syncPlayerUi() {
		if (audioService != null && isPlaylistActive()) {
			int position;
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				if ((position = audioService.getPosition()) != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    /**
     * Runs once a second while the service is playing and reposts itself only in that state, so
     * pausing or stopping ends the loop on its own; onStop also removes it from both views. It
     * posts on the seek bar when one is known and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;
            if (audioService != null) {
                if (seekBar != null) {
                    if ((position = audioService.getPosition()) != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else  {
                    if ((position = audioService.getPosition()) != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
		}
    };

    /**
     * Looks up the time view on first use so the method works before and after onStop clears
     * references; it does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
			currentTimeView.setText(text);
        }
    }

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * holds this playlist; for example, if the service plays another station's list, play stays
	 * visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThis = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the service is known, a playlist is loaded, and the service's playlist is the
	 * same one; most broadcast and control handling depends on this test.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Private preference file shared by the audio screens that use the same name; it stores
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistOrder() {
		// The order chosen from the menu (setPlaylistMode) comes first.
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the stored text is not a constant name. With
		// nothing stored, the order falls back to the local playlist, then the service, then
		// SEQUENTIAL; for example, with no playlist yet and a bound service in SHUFFLE, the result
		// is SHUFFLE.
		Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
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
	 * Reads listIndex from this activity's own preference file, defaulting to 0, and scrolls there
	 * once the layout manager exists.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int n = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(n);
			}
		}
	}

	/**
	 * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, which is
	 * stored as 0. It also records the playback state and current track; commit writes
	 * synchronously, so the values exist before a refresh or pause continues.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int n = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (n == -1) {
				n = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", n);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the checks below allow for its
			// reference yielding null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			syncPlayerUi();

            // onStop stopped the blinking, so it restarts here when this list is still paused.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

			// If the service has no playlist or an empty one, it takes this activity's playlist;
			// if it holds the same playlist, the activity adopts the service's instance and shows
			// it; if it holds a different playlist, it is left untouched.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// Same pending auto-play as in refreshPlaylistAdapter, which never interrupts
				// playback. An explicit AutoPlayTrack index wins over the default of track 0.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Both flags are cleared here even when nothing started, so each launch tries
				// auto-play at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = UNKNOWN_TRACK_INDEX;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is reset; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Ignores every broadcast unless the service holds this activity's playlist, so another
	 * station's playback never changes these controls.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
				// The sender must include a valid state name; Enum.valueOf throws on null or
				// unknown text.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting, so the title is refreshed, the pause button shows,
					// blinking stops and the position resets to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						syncPlayerUi();
						updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						break;
					}
					// Paused shows the play button and blinks the time text until the next state
					// change stops it.
					case Paused: {
						updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
						break;
					}
					// Stopped resets the seek bar and time text, and blanks the title unless it
					// already shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}
				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				cacheTask.execute();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar when one exists and always updates the time text from the
				// same position.
				int n = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					seekBar.setProgress(n);
					setCurrentTimeText(TimeFormatter.format(n));
				} else {
					setCurrentTimeText(TimeFormatter.format(n));
				}
			} else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped and the
				// title shows real text, the new text is blanked instead; for example, stopped
				// with title A and new text B leaves an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

		}
	}

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and then this station's cache file is
            // preloaded, in that order.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Radio114399_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles replies from the playlist manager service: loaded, not loaded, expanded and error. A
	 * not-loaded reply falls back to expanding the playlist from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String s = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
				// True when the service is bound and holds either no playlist or the same
				// playlist; for example, with the service null it is false, and with a different
				// list it is false. In those true cases the new instance is set on the service
				// again after syncing.
				boolean wasPlaying = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored repeat mode and order replace whatever the loaded file held, so the
				// user's latest choice wins; a missing repeat value defaults to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loaded = Radio114399_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The freshly loaded list is saved back at once; the expanded branch skips
					// this, because its expand request already asked for saving.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
				}
				
			} else if ("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
				expandPlaylist();
				
			} else if ("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
				// Same steps as the loaded branch, except that progress is hidden even when no
				// playlist came back.
				boolean wasPlaying = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loaded = Radio114399_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
				
			} else if ("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.ERROR".equals(s)) {
				// Only ERROR_EXPANDING is acted on, by hiding the progress; a status text that is
				// not a constant name makes valueOf throw.
				String info = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if (info != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(info);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
					}
				}
				
			}
		}
	}

	/*
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and state when it is playing the same list
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Does nothing without a service or a list. When the service has no playlist, the new one
		// is set directly.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureLoaded();
				// Both callers pass the playlist field itself, so newList and playlist are the
				// same object here. When the service holds a different instance of the same playlist as the
				// new list, its current index is carried over, so a reload does not move the
				// selection to another track.
				if (!serviceList.matches(playlist)) {
					// A service playing an unrelated playlist returns here before setPlaylist, so
					// it keeps its own list and state.
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// The service's index is kept only if its item is the one now playing;
					// otherwise the playing item is searched in the new list by identity and then
					// by uri. For example, service index 4 with a different current item that sits
					// at index 2 of the new list gives 2. An invalid result leaves the new list's
					// index unchanged.
					int n = serviceList.getCurrentIndex();
					if (n == -1 || !AudioItem.areSame(serviceList.getItem(n), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							n = newList.indexOf(current);
							if (n == -1) {
								n = newList.indexOfUri(current.uri);
							}
						} else {
							n = -1;
						}
					}
					if (newList.isValidIndex(n)) {
						newList.setCurrentIndex(n);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Publishes the current playlist as the manager's loaded playlist before the SAVE request, so
	 * the service saves this instance to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.action.SAVE", null, this, Radio114399_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114399_playlist.json");
		Radio114399_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name; any other value throws. Context-menu group 3
	 * (alarm) becomes type 4 before it arrives here.
	 */
	private String soundTypeName(int i) {
		String name = null;
		switch (i) {
			case 1: {
				name = getString(R.string.ringtone);
				break;
			}
			case 2: {
				name = getString(R.string.notification_sound);
				break;
			}
			case 4: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(i));
		}
		return name;
	}

	@Override
	public final void onItemClick(int i) {
		if (i < 0) {
			return;
		}
		playTrack(i);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114399");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, because setTrackAsSound rejects ringtones
			// on devices without a phone.
			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
    }

	/*
	 * Handles clicks on the player controls
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Play always hands over this playlist and starts its current index, or 0 without
				// a playlist, even when the service was on another list.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int extra = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", extra);
						intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio114399");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// When the service plays this list, it moves itself; otherwise only the local
				// selection moves and the rows are redrawn, without starting playback.
				case R.id.prev: {
					if (isPlaylistActive()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Radio114399.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlaylistActive()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Radio114399.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Toggles between the two orders and shows a toast naming the new state.
				case R.id.indicator_shuffle: {
					if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles by the stored value rather than the playlist's own: OFF goes to
					// ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
					switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"))) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/*
	 * Called when the mode for choosing the order of play in the playlist
	 * is changed
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
		// The order is applied to both the local and the service's playlist, then persisted, so
		// getPlaylistOrder returns it on later loads and expansions; a null or empty feedback
		// shows no toast.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		// save it for the next time we start up
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/*
	 * Called when the mode for playlist replaying is changed
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		// The service gets the mode through its setter and the local playlist directly; the stored
		// value is what the repeat indicator and the playlist receiver read later.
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
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Creates the broadcast manager, controls and list, restores saved state, decides the
		// auto-play request, then either asks the manager service to load or builds the playlist
		// from resources at once.
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio114399_activity_title);

		// The controls come from a stub; with NO_ID the inflated root keeps the id from its layout
		// file.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		// The layout must contain the recycler view; it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppUtils.getAppNameResId(this);
		}

		boolean trackInfoPending;
		// Track info counts as pending if its dialog was showing or a fetch was under way; either
		// forces a fresh load below.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not repeat auto-play.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Fresh launch without the notification flag gives true; a rotation or a launch from the
		// notification gives false.
		autoPlayPending = bundle == null && !fromNotification;
		// When the manager is idle, an expandable playlist is requested with a maximum age;
		// otherwise the playlist is built from resources and shown at once. While the manager is
		// already busy, its reply will come through the receiver.
		if (!Radio114399_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio114399_track_types, R.array.Radio114399_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist up to a day old is reused, unless track info is being restored
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.action.LOAD", null, this, Radio114399_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114399_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio114399/radio_playlist_41";
				expander = expander.fromResources(this, R.array.Radio114399_track_files, R.array.Radio114399_track_titles, R.array.Radio114399_track_descriptions, R.array.Radio114399_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio114399_track_types, R.array.Radio114399_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion gets its progress indicator back, for example after rotation.
			if (Radio114399_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
        }

		// -1 means no swatch yet, so theme colours are used until onToolbarSwatchReady supplies
		// one.
		applyToolbarTheme(-1);
	}

	/*
	 * Shows a Toast message
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio114399_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        // Uses the parent class's three-argument overload to finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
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
		super.onPause();
        // The list position is stored on every pause, so a restart scrolls back to it.
        saveListPosition();
		configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Receivers are registered with LocalBroadcastManager, so only broadcasts from this
			// process arrive; each is created once and nulled in onStop.
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114399.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// If the service has not connected yet, this does nothing; onServiceConnected repeats it.
		syncPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio114399_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // onServiceConnected starts the timer again after the next onStart if still paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
        // The fetch task is cancelled so its callback does not try to show a dialog on a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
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
			case R.id.share: {
				// With a current service track, the text is the listening_to string around the
				// now-playing title, plus the uri when the item is remote. For example, title T
				// with a remote item gives listening_to(T) followed by a space and the uri.
				// Otherwise the local current item is described, and an empty result falls back to
				// the station name.
				String share = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String none = getString(R.string.no_track);
						if (!title.equals(none)) {
							share = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (share.length() > 0) {
							share = share + " ";
						}
						share = share + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						share = describeTrack(currentItem);
					}
				}
				if (share.length() == 0) {
					share = getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(intent);
				handled = true;
				break;
			}
			// The position is saved before the expansion replaces the list, so
			// refreshPlaylistAdapter can scroll back to it.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114399");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// This entry only shows the no_current_track message.
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(Radio114399.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int status = 0;
		AudioCacheService cacheSvc = cacheService;
		AudioService audioSvc;
		Intent intent = null;
		int groupId = item.getGroupId();
		int listIndex = item.getItemId();
		boolean isActiveSong;

		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {
			// Groups 1 to 3 first need write-settings access on API 23 and later, then storage
			// permission, and only then call setTrackAsSound.
			case 1: {

				if (ringtoneEnabled) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
						requestWriteSettingsPermission(1, listIndex);
					} else {
						handleStoragePermission(groupId, listIndex);
					}
				}
				break;
			}
			case 2: {

				if (notificationEnabled) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
						requestWriteSettingsPermission(2, listIndex);
					} else {
						handleStoragePermission(groupId, listIndex);
					}
				}
				break;
			}
			case 3: {

				if (alarmEnabled) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
						requestWriteSettingsPermission(3, listIndex);
					} else {
						handleStoragePermission(groupId, listIndex);
					}
				}
				break;
			}
			// Shares the description of the chosen row rather than the playing one, falling back
			// to the station name when the description is empty.
			case 4: {

				if (shareEnabled) {
					if (playlist != null) {
						AudioItem current = playlist.getItem(listIndex);
						if (current != null) {
							String share = describeTrack(current);

							if (share.length() == 0) {
								String stationName = AppUtils.getAppName(this, stationId);
								share = getString(R.string.listening_to, stationName);
							}

						    intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, share);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null ) {
						startActivity(intent);
					}
				}
				break;
			}
			// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
			// fetch.
			case 6: {

				if (playlist != null) {
					AudioItem current = playlist.getItem(listIndex);
					if (current != null) {
                        pendingItem = current;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Download-then-play: the play intent carries the index, playlist id, manager prefix,
			// title and a nested intent that reloads the playlist file. Each PendingIntent gets
			// its own code from RequestCodes, so equal intents are not merged into one. A bound
			// cache service is called directly; otherwise a DOWNLOAD intent carries the play
			// intent.
			case 11: {
				
				if (playlist != null) {
					AudioItem current = playlist.getItem(listIndex);
					
					boolean canDownload = current != null && current.isDownloadable() && !current.type.isLiveStream();
					
					if (canDownload) {

						int id = RequestCodes.next();
						Playlist targetPlaylist = playlist;
						String title = current.title;

						Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
						if (targetPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", targetPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114399_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
						}

						Intent loadIntent = Radio114399_PlaylistManager.createLoadIntent(this, "Radio114399_playlist.json");

						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);

						if (playPendingIntent != null) {
							if (cacheSvc != null) {
								cacheSvc.download(current.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", current.uri);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio114399");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only; the bound cache service is called directly, or a DOWNLOAD intent with
			// auto-play off is sent instead.
			case 12: {
				
				if (playlist != null) {
					AudioItem current = playlist.getItem(listIndex);
				
					boolean canDownload = current != null && current.isDownloadable() && !current.type.isLiveStream();
					
					if (canDownload) {
						if (cacheSvc == null) {
							intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", current.uri);
							intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheSvc.downloadFile(current.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; otherwise nothing happens.
			case 13: {

				if (playlist != null && cacheService != null) {
					AudioItem current = playlist.getItem(listIndex);
					if (current != null) {
						cacheService.cancelDownload(current.uri);
					}
				}
				break;
			}
			// Resets the row's saved progress and, when it is the playing row, stops playback. For
			// example, a non-playing row with no cache service leaves status 0, so no redraw
			// happens.
			case 18: {
				
				if (audioService != null && playlist != null) {

					isActiveSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
					
					if (isActiveSong) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheSvc != null) {
							cacheSvc.setItemProgress(playlist.getUri(listIndex), 0);
						}
						status = 1;
					} else {
						if (cacheSvc != null) {
							cacheSvc.setItemProgress(playlist.getUri(listIndex), 0);
							status = 1;
						}
					}
					if (status != 0) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {

				if (playlist != null) {
					AudioItem current = playlist.getItem(listIndex);
					if (current != null) {
						if (cacheSvc == null) {
							intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", current.uri);
							startService(intent);
						} else {
							cacheSvc.deleteCachedFile(current.uri);
						}
					}
				}
				break;
			}
			// Both groups simply play the chosen row and log a play event.
			case 14:
			case 15: {
				playTrack(listIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio114399");
				break;
			}
			// Pause and stop act only when the row is the current track of the list the service
			// holds.
			case 16: {

				audioSvc = audioService;
				if (audioSvc != null && playlist != null) {
					isActiveSong = playlist.isSamePlaylist(audioSvc.getPlaylist()) && playlist.isCurrentIndex(listIndex);
					if (isActiveSong) {
						audioSvc.playerType = 3;
						audioSvc.setAutoPlay(false);
						intent = new Intent(audioSvc.getPauseAction(), null, this, audioSvc.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {

				audioSvc = audioService;
				if (audioSvc != null && playlist != null) {
					isActiveSong = playlist.isSamePlaylist(audioSvc.getPlaylist()) && playlist.isCurrentIndex(listIndex);
					if (isActiveSong) {
						audioSvc.playerType = 3;
						audioSvc.setAutoPlay(false);
						intent = new Intent(audioSvc.getStopAction(), null, this, audioSvc.getClass());
						startService(intent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the pending action, then requests storage permission using the group id as request
	 * code, after a rationale dialog when the system advises one. When permission is already held,
	 * it acts at once, mapping group 3 to sound type 4, and clears the pending values.
	 */
	private void handleStoragePermission(int groupId, int listIndex) {

		pendingPermissionType = groupId;
		pendingPermissionIndex = listIndex;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case Dialog.BUTTON_POSITIVE: {
								// The pending group is the request code, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Radio114399.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							}
							case Dialog.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio114399.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
			}
		} else {
			switch (groupId) {
				case 1: {
					setTrackAsSound(listIndex, 1);
					break;
				}
				case 2: {
					setTrackAsSound(listIndex, 2);
					break;
				}
				case 3: {
					setTrackAsSound(listIndex, 4);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
    }

	/**
	 * Both buttons share one listener, which tells them apart by the button id; a back press or
	 * outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * Stores the pending action and asks before opening the system screen for this package; the
	 * result returns to onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int groupId, int listIndex) {

		pendingPermissionType = groupId;
		pendingPermissionIndex = listIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					}
					case Dialog.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int id, String[] permissions, int[] grantResults) {

		switch (id) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionIndex, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(id, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					handleStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
                            currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				// Without an item the dialog cannot be removed while it is being prepared, so
				// removal is posted to run afterwards.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				} else if (item.type.isLiveStream()) {
					String currentHtml = item.uri;
					if (isDifferentFromLastBad(currentHtml)) {
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio114399_DownloadListener(this, item));
						currentTask = streamTask;
						streamTask.execute(new String[] { currentHtml });

					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					Radio114399_MetadataCallback callback = new Radio114399_MetadataCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						currentTask = assetTask;
						try {
							String filePath = item.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							// Asset paths are joined with the playlist folder; for example, folder
							// music and uri a.mp3 open music/a.mp3.
							if (folderPath != null && !"".equals(folderPath)) {
								filePath = folderPath + "/" + filePath;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException e) {
							e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						currentTask = urlTask;
						urlTask.execute(new String[] { item.uri });
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// Each section's heading, line and text are shown only when its field is
				// non-empty. The scroll offset is applied in a posted runnable after layout, and
				// only when a description exists.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
						}

						String content = null;

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

						content = trackInfoArtist;
						if (content != null && content.length() > 0) {
							if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
							if (artistText != null) {
								artistText.setText(content);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) artistHeading.setVisibility(View.GONE);
							if (artistLine != null) artistLine.setVisibility(View.GONE);
							if (artistText != null) artistText.setVisibility(View.GONE);
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

						content = trackInfoAlbum;
						if (content != null && content.length() > 0) {
							if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (albumText != null) {
								albumText.setText(content);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) albumHeading.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (albumText != null) albumText.setVisibility(View.GONE);
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

						content = trackInfoYear;
						if (content != null && content.length() > 0) {
							if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (yearText != null) {
								yearText.setText(content);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) yearHeading.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (yearText != null) yearText.setVisibility(View.GONE);
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

						content = trackInfoShoutcast;
						if (content != null && content.length() > 0) {
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastText != null) {
								shoutcastText.setText(content);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
							if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

						content = trackInfoDescription;
						if (content != null && content.length() > 0) {
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionText != null) {
								descriptionText.setText(content);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);

										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
							if (descriptionText != null) descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}

    /**
     * A null uri returns false, so it is treated like a known bad response and gets empty stream
     * info.
     */
    private boolean isDifferentFromLastBad(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the path is empty; otherwise checks the file on
     * disk at the path the service resolves.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Builds title (album, year, artist) from the parts present; for example, title A, no album,
     * year 1999 and artist B give A (1999, B). Remote items append a space and the uri; without a
     * title only the uri is used. The result is always wrapped in the listening_to string, even
     * when empty.
     */
    private String describeTrack(AudioItem audioItem) {

        String trackDescription = "";

        if (audioItem != null) {

            String title = audioItem.title;
            boolean haveTitle = title != null && title.length() > 0;

            if ( haveTitle ) {
                boolean haveAlbum;
                boolean haveYear;
                String album = audioItem.album;
                String year = audioItem.year;
                String genre = audioItem.artist;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;

                if (haveAlbum || haveYear || haveGenre) {
                    String metaText = title + " (";
                    if (haveAlbum) {
                        metaText = metaText + album;
                        if (haveYear) {
                            metaText = metaText + ", " + year;
                        }
                        if (haveGenre) {
                            metaText = metaText + ", " + genre;
                        }
                    } else if (!haveYear) {
                        if (haveGenre) {
                            metaText = metaText + genre;
                        }
                    } else {
                        metaText = metaText + year;
                        if (haveGenre) {
                            metaText = metaText + ", " + genre;
                        }
                    }
                    title = metaText + ")";
                }
                if (audioItem.isRemote()) {
                    trackDescription = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    trackDescription = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    /**
     * Clears the fetch state at once, then on the main thread dismisses the progress dialog and
     * fills the fields. With non-empty info, the song title follows two line separators and the
     * status lines describe listeners and bitrate; StreamInfo.empty() is compared by identity.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statusInfo = "";
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status is shown as online, zero as offline.
                        statusInfo = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        statusInfo = statusInfo + newLine + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        statusInfo = statusInfo + newLine + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        statusInfo = statusInfo + newLine + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        statusInfo = statusInfo + newLine + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
						trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the uri differs from the last bad
                    // response.
                    String event = isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", event);
                }
            });
        }
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A swatch of -1 means none was found, so the background stays as is; the text swatch then
	 * drives the icon and text colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {

		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout rootLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (rootLayout != null) {
				rootLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textSwatch);
	}

	/**
	 * The parameter shadows the field. -1 resolves the colour from the toolbar theme, and if that
	 * attribute is missing the current field is kept. The chosen colour tints the play, pause and
	 * stop icons and the title and time texts.
	 */
	private void applyToolbarTheme(int accentColor) {

		if (accentColor != -1) {
			this.accentColor = accentColor;
		} else {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				this.accentColor = accentColor;
			}
		}

		themeColor = this.accentColor;

		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.accentColor);
		}
		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackText = (TextView)this.findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(this.accentColor);
		}
		TextView currentText = (TextView)this.findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(this.accentColor);
		}
		ImageView stopView = (ImageView)this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * statusText is updated even when the view is missing, so the title can be restored from the
     * bundle later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * telephony present for ringtones (type 1). Only then is SetRingtoneService started with the
     * item, folder and sound type.
     */
    private void setTrackAsSound(int listIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(listIndex)) {
					item = this.playlist.getItem(listIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, Radio114399.this.soundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
				    if (!isTelephonyAvailable() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, Radio114399.this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reconciles each row's cache entry with the files on disk and the player's state in the
	 * background, and returns whether anything changed so the rows are redrawn once.
	 */
	final class CacheSyncTask
			extends AsyncTask {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changedAtLeastOne = false;

			Playlist list = playlist;
			AudioCacheService cache = cacheService;
			if (list == null || cache == null) {
				if (list != null) {
					cache = cacheService;
				}
			} else {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoStart = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean isActivePlaylist = playlist.isSamePlaylist(audioPlaylist);
					// An empty item stands in when the service holds another list, so no row
					// matches the current audio.
					AudioItem currentAudio = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String itemUri = audioItem.uri;
						boolean isCurrentAudio = audioItem.isSameAs(currentAudio);
						if (cacheService.isItemKnown(itemUri)) {
							CacheItem cacheItem = cacheService.getItem(itemUri);
							// An embedded item keeps its flag only if caching is on and its
							// cached file exists; otherwise the flag is cleared.
							if (cacheItem.cached) {
								if (!(cacheEnabled && isCachedFileExisting(cacheItem.fileName))) {
									cacheService.setItemFlag(itemUri, false);
									changedAtLeastOne = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && isCachedFileExisting(cacheItem.fileName)) {
									cacheService.setItemFlag(itemUri, true);
								} else {
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								changedAtLeastOne = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued downloadable non-stream items start
							// downloading; otherwise stale PLAYING or STREAMING markers on rows
							// that are not the current one become STOPPED.
							if (autoStart && state == CacheItem.CacheState.QUEUED) {
								boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
								if (canDownload) {
									cacheService.downloadFile(audioItem.uri);
								}
							} else {
								if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!isActivePlaylist || !isCurrentAudio) {
										cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										changedAtLeastOne = true;
									}
								}
							}
						}
						// The current row of the active list is then marked STREAMING, PLAYING or
						// PAUSED from the service's state, whether or not the cache service knew
						// the item before.
						if (isActivePlaylist && isCurrentAudio) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
								}
								changedAtLeastOne = true;
							} else if (audioService.isPaused()) {
								cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
								changedAtLeastOne = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String itemUri = audioItem.uri;
						if (cacheService.isItemKnown(itemUri)) {
							CacheItem cacheItem = cacheService.getItem(itemUri);
							if (cacheItem.cached) {
								if (cacheEnabled && isCachedFileExisting(cacheItem.fileName)) {
									continue;
								}
								cacheService.setItemFlag(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && isCachedFileExisting(cacheItem.fileName)) {
									cacheService.setItemFlag(itemUri, true);
								} else {
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							changedAtLeastOne = true;
						}
					}
				}
			}
	        
			return changedAtLeastOne;
		}

		@Override
		protected void onPostExecute(Object result) {
	        Boolean changedAtLeastOne = (Boolean)result;
	        if (!isCancelled() && changedAtLeastOne && recyclerView != null) {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
		    }
		}
	}

	/**
	 * Bridges stream-info results to the owner: success shows the info dialog through the owner's
	 * handler; errors record the response as the last bad one only for the listed codes.
	 */
	static final class Radio114399_DownloadListener implements StreamInfoTask.Callback {
		final AudioItem item;
		final Radio114399 owner;

		Radio114399_DownloadListener(Radio114399 target, AudioItem value) {
			owner = target;
			item = value;
		}

		/* (non-Javadoc)
		 * @see com.mivorio.dev516441.app488490.StreamInfoTask.Callback#onStreamInfo(com.mivorio.dev516441.app488490.StreamInfo)
		 */
		@Override
		public final void onStreamInfo(StreamInfo trackInfo) {
			owner.showTrackInfo(item, trackInfo);
		}

		/* (non-Javadoc)
		 * @see com.mivorio.dev516441.app488490.StreamInfoTask.Callback#onError(java.lang.String, int)
		 */
		@Override
		public final void onError(String badHtml, int code) {
			// keep the response only for these error codes
			if (code == -3
			    || code == -1) {
				owner.lastBadHtml = badHtml;
			}

			return;
		}
	}

	/**
	 * Fills the owner's track-info fields from the metadata, or empty strings when none came back,
	 * then swaps the progress dialog for the info dialog.
	 */
	static final class Radio114399_MetadataCallback implements MetadataCallback {
		final AudioItem item;
		final Radio114399 owner;

		Radio114399_MetadataCallback(Radio114399 target, AudioItem value) {
			owner = target;
			item = value;
		}

		/* (non-Javadoc)
		 * @see com.mivorio.dev516441.app488490.MetadataCallback#onMetadata(com.mivorio.dev516441.app488490.MediaMetadata)
		 */
		@Override
		public final void onMetadata(MediaMetadata mediaMetadata) {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.currentTask = null;
			owner.trackInfoTitle = item.title;
			if (mediaMetadata != null) {
				owner.trackInfoArtist = mediaMetadata.artist;
				owner.trackInfoAlbum = mediaMetadata.album;
				owner.trackInfoYear = mediaMetadata.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.pendingItem = null;
			owner.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the item's own title and description with empty metadata, the same result as the
	 * asset-open fallback in onPrepareDialog.
	 */
	static final class Radio114399_TrackInfoFallback implements Runnable {
		final AudioItem item;
		final Radio114399 owner;

		Radio114399_TrackInfoFallback(Radio114399 target, AudioItem value) {
			owner = target;
			item = value;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.currentTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = ""; // unable to retrieve shoutcast info
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Dismisses the progress dialog and shows a toast saying the track info could not be fetched.
	 */
	static final class Radio114399_ErrorToast implements Runnable {
		final Radio114399 owner;

		Radio114399_ErrorToast(Radio114399 target) {
			owner = target;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			android.widget.Toast.makeText(
					owner, 
					R.string.unable_to_get_track_info, 
					android.widget.Toast.LENGTH_LONG).show();

			return;
		}
	}
}
