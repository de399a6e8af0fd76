/*
 * Runs one radio playlist screen: a RecyclerView of tracks, a play/pause/stop bar, per-track
 * context actions and a track-info dialog. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved through the Radio114309_PlaylistManager
 * service, which hands results back through a static current playlist plus local broadcasts.
 * Playback and caching live in AudioService and AudioCacheService. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The playlist field is
 * the shared state: each path that changes it also passes it to the bound AudioService. Because of
 * that, the service's index, modes and state stay in step with the list the user sees.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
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

// This activity is used for Internet radio playlists

public class Radio114309 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for the legacy showDialog flow. The WAIT id shows a spinner while a background
	 * task gathers details. When the task finishes, the full info dialog is shown.
	 */
	private static final int DIALOG_VIEW_TRACK_INFO = 2;
	private static final int DIALOG_VIEW_TRACK_INFO_WAIT = 3;

	/**
	 * Each of these codes serves two purposes. It is the runtime permission request code, and it
	 * is also the sound type later mapped to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private static final int AUDIO_REQUEST_SET_RINGTONE = 1;
	private static final int AUDIO_REQUEST_SET_NOTIFICATION = 2;
	private static final int AUDIO_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. Its result comes back in onActivityResult
	 * rather than onRequestPermissionsResult, so it must not clash with the permission codes 1 to
	 * 3.
	 */
	private static final int AUDIO_REQUEST_WRITE_SETTINGS = 50;

	// Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		/**
		 * Receives the player broadcasts that onStart registers through LocalBroadcastManager, so
		 * it only hears this process. Each state change updates the play/pause buttons, time text
		 * and title blinker, and then starts a cache resync of the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction;

			intentAction = intent.getAction();

			// Every broadcast is dropped while the service is unbound, while no playlist exists,
			// or while the service holds another playlist. That keeps a different list's progress
			// off this screen.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(intentAction))
			{
				AudioService.PlaybackState playbackState;

				// The STATE extra must carry the name of a PlaybackState constant; valueOf throws
				// on null or on any other string.
				playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

				switch (playbackState)
				{
				// Preparing shows the pause button and steady time text from 0:00. The title comes
				// from the service, because the now-playing text may arrive before any
				// NOW_PLAYING_TEXT_CHANGED broadcast.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					setControlsVisible(true);

					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					setControlsVisible(true);

					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Passing false shows play and hides pause. The blinker then toggles the time
				// view's visibility until a later state stops it.
				case Paused:
					setControlsVisible(false);
					if (titleBlinker != null)
						titleBlinker.start();
					break;

				case Stopped:
					// onStop nulls seekBar, so the view is looked up again before the progress is
					// reset.
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					setControlsVisible(false);
					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it shows something other than the no_track
					// string. A screen already reading no_track keeps that text after a stop.
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;
				}

				// The rows' cache states follow the player.
				cacheSyncTask = new CacheSyncTask();
				// A fresh task is created for each state change. The activity reference must be
				// set before execute, because doInBackground reads every field through it.
				cacheSyncTask.activity = Radio114309.this;
				cacheSyncTask.execute();

				// Redraw now so the rows pick up the new state before the background cache check
				// finishes.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				// seekBar is nulled in onStop and looked up again here. Without one, only the time
				// text is updated.
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					// The same value drives both the seek bar and the formatted time. A missing
					// extra resets both to 0.
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String title = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes no_track. A real title is still blanked when
				// the service is stopped and the status shows something other than no_track. For
				// example, "Song A" arriving after a stop, while the status reads "Song B", gives
				// "".
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(intentAction))
			{
				// Track changes need no handling here
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(intentAction))
			{
				// A null message leaves the current title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}
		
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
			String intentAction;
			
			intentAction = intent.getAction();
			
			if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(intentAction))
			{
			}
		}
	}	
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to results from Radio114309_PlaylistManager. LOADED and EXPANDED replace the
		 * activity playlist, NOT_LOADED starts an expansion instead, and an expansion ERROR closes
		 * the refresh progress action.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction;
			
			intentAction = intent.getAction();
			
			if ("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Whether the service follows this screen is decided before the playlist field is
				// replaced. A service with no playlist, or with the old version of this one,
				// counts as attached and receives the new list.
				boolean playerWasAttached = false;
				Playlist.RepeatMode currentRepeatMode;
				Playlist.ShuffleMode currentPlayMode;
				
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
						playerWasAttached = true;
				}
				
				// Every loaded or expanded list gets the repeat mode chosen from the menu (OFF until
				// one is), together with the current play order.
				currentRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				currentPlayMode = getPlaylistMode();

				// The manager passes the loaded list through a static field instead of the
				// broadcast. A null there leaves the old list and the UI untouched.
				Playlist loadedPlaylist = Radio114309_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlayMode;
					// The service's position is copied in before the adapter is refreshed, so the
					// rows already show the playing track.
					syncServicePlaylistToActivity();
				
					refreshList();
				
					// Only the loaded branch saves here. The expanded branch relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
					savePlaylist();
				
					if (playerWasAttached)
					{
						// audioService is non-null here, because playerWasAttached can only become
						// true inside the null check above. 3 is the same player type value that
						// every playback path in this activity sets.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null)
								titleBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// When no saved list can be loaded (missing, or older than the requested maximum
				// age), the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean playerWasAttached = false;
				Playlist.RepeatMode currentRepeatMode;
				Playlist.ShuffleMode currentPlayMode;
				
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
						playerWasAttached = true;
				}
				
				currentRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				currentPlayMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio114309_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlayMode;
					syncServicePlaylistToActivity();
				
					refreshList();
				
					if (playerWasAttached)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The refresh spinner is collapsed even when the manager produced no playlist, so
				// it never stays expanded.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String statusString;
				
				statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes the UI; other statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
				
					switch (playlistStatus)
					{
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
	 * Reconciles the cache service's record for each row with the files on disk and with the
	 * player. The work runs off the main thread. The result is a Boolean telling onPostExecute
	 * whether the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio114309 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needRedraw;

			needRedraw = false;

			// Without a playlist or a bound cache service nothing is checked, and the result is
			// false, so no redraw happens.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled, preloadNext;

				cacheEnabled = CacheSettings.isCacheEnabled();
				preloadNext = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentList;
					AudioItem currentTrack;
					int size;

					// When the service plays another list, an empty AudioItem is used as the
					// current track. Rows are still only treated as current when isCurrentList is
					// also true.
					isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isCurrentList)
						currentTrack = activity.audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();

					size = activity.playlist.size();

					// The cancel check runs on each row, so cancelling in onStop ends the scan
					// early. The flag gathered so far is still returned.
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem track = activity.playlist.getItem(index);

						if (track == null)
							continue;

						String trackPath = track.uri;
						boolean isCurrentTrack = track.isSameAs(currentTrack);

						// Only tracks the cache service already knows are checked for files. A
						// track it has never seen keeps its record as it is.
						if (activity.audioCacheService.isItemKnown(trackPath))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
							// A row marked cached loses the mark when its file is missing. With
							// caching disabled, hasFile stays false, so every cached row is
							// unmarked.
							if (cacheItem.cached)
							{
								// Clear the "in cache" flag when the cached file is gone
								boolean hasFile = false;

								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									File file = new File(itemPath);

									if (file.exists())
										hasFile = true;
								}

								if (!hasFile)
								{
									activity.audioCacheService.setItemFlag(trackPath, false);
									needRedraw = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded item
								boolean hasFile = false;

								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									File file = new File(itemPath);

									if (file.exists())
										hasFile = true;
								}

								// A finished download becomes "in cache" only if its file exists.
								// Otherwise its state goes back to NONE, so the row no longer
								// claims a download.
								if (hasFile)
								{
									// Set the "in cache" flag

									activity.audioCacheService.setItemFlag(trackPath, true);
								}
								else
								{
									// Clear the status
									activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
								}

								needRedraw = true;
							}
							CacheItem.CacheState cacheItemState = cacheItem.state;
							// Queued items are resent to the downloader only when automatic
							// downloading is on. Live streams and items that are not downloadable
							// are never resent.
							if (preloadNext && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								// Restart the download of a queued item
								if (track.isDownloadable() && !track.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(track.uri);
								}
							}
							else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
							{
								// A row left showing PLAYING or STREAMING after the player moved
								// to another track or list is reset to STOPPED.
								if (!isCurrentList || !isCurrentTrack)
								{
									// Clear the status
									activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
									needRedraw = true;
								}
							}
						}

						// For the service's current track, the player's live state wins. Playing
						// maps to STREAMING or PLAYING depending on the source, and paused maps to
						// PAUSED. A stopped player leaves the cache state as it is.
						if (isCurrentList && isCurrentTrack)
						{
							// Update the status per the media player state
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.PLAYING);
								}

								needRedraw = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.PAUSED);

								needRedraw = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run. No row is marked as
					// playing, queued downloads are not resent, and stale PLAYING states are not
					// cleared.
					int size = activity.playlist.size();

					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem track = activity.playlist.getItem(index);

						if (track == null)
							continue;

						String trackPath = track.uri;

						if (activity.audioCacheService.isItemKnown(trackPath))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);

							if (cacheItem.cached)
							{
								// Clear the "in cache" flag when the cached file is gone
								boolean hasFile = false;

								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									File file = new File(itemPath);

									if (file.exists())
										hasFile = true;
								}

								if (hasFile)
									continue;

								activity.audioCacheService.setItemFlag(trackPath, false);

								needRedraw = true;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded item
								boolean hasFile = false;

								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									File file = new File(itemPath);

									if (file.exists())
										hasFile = true;
								}

								if (hasFile)
								{
									// Set the "in cache" flag
									activity.audioCacheService.setItemFlag(trackPath, true);
								}
								else
								{
									// Clear the status
									activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
								}

								needRedraw = true;
							}
						}
					}
				}
			}

			return needRedraw;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread with the flag returned by doInBackground.
			Boolean needRedraw = (Boolean) result;

			// A cancelled task and a missing list view are both skipped, which avoids touching an
			// adapter after onStop.
			if (!isCancelled() && needRedraw && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds share text as "title (album, artist, year)", followed by the uri for remote tracks.
	 * Each present part is included, comma-separated. For example, title "Song", album "A", no
	 * artist, year "1999" and a remote uri U give "Song (A, 1999) U", passed through the
	 * listening_to string.
	 */
	private String buildTrackLabel(AudioItem track)
	{
		String label = "";
		
		if (track != null)
		{
			String album, artist, year;
			
			label = track.title;
			
			// With no title, the label is only the uri, or "" when there is no uri. Album, artist,
			// year and the remote uri suffix are then skipped.
			if (label == null || label.length() <= 0)
			{
				if (track.uri != null && track.uri.length() > 0)
					label = track.uri;
				else
					label = "";
			}
			else
			{
				album = track.album;
				artist = track.artist;
				year = track.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear)
				{
					label += " (";
					
					if (hasAlbum)
					{
						label += album;
						
						if (hasArtist)
							label += ", " + artist;
						
						if (hasYear)
							label += ", " + year;
					}
					else if (hasArtist)
					{
						label += artist;
						
						if (hasYear)
							label += ", " + year;
					}
					else if (hasYear)
						label += year;
					
					label += ")";
				}
				
				if (track.isRemote())
				{
					if (label.length() > 0)
						label += " ";
					
					label += track.uri;
				}
			}
		}
		
		// A null track still produces a formatted listening_to string, with an empty label.
		return getString(R.string.listening_to, label);
	}

	/**
	 * Set on a fresh launch that did not come from a notification. Cleared after the first
	 * automatic play attempt in refreshList or onServiceConnected, so a track is auto-played at
	 * most once per launch.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a retained instance, and reset in onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * True when an expansion started before the options menu existed. onCreateOptionsMenu then
	 * expands the refresh action once the menu item is available.
	 */
	private boolean refreshPending;
	/**
	 * Controls whether the options menu keeps the refresh item. It is saved in the bundle so a
	 * rotation keeps the same menu.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	/**
	 * Whether the playlist comes from the manager's load and expand path rather than being built
	 * at once. It decides saving in onStop and ad refresh in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * The activity's list. After binding it is often the same object the service holds, so changes
	 * to its index or modes also reach the player.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value and again on connection. onStop only unbinds when it is
	 * true.
	 */
	private boolean audioCacheBound;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track-info fields hold what the info dialog shows. They are written to the bundle, so a
	 * rotation redisplays the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The uri of the last stream whose info request failed. isNewHtml skips a second network
	 * lookup for it. It is volatile because the failure callback writes it from a task.
	 */
	volatile String lastBadHtml;
	/**
	 * Mirrors the title text and is saved in the bundle. Several branches compare it with the
	 * no_track string before clearing the title.
	 */
	private String statusText;
	/**
	 * The ringtone, notification and alarm menu flags start false. Context-menu entries 1 to 3 are
	 * then neither added nor acted on. Share starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean titleBlinkVisible = false;
	private static boolean initialized = true;
	private static ParentChecker parentChecker = new ParentChecker();
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private TrackInfoLoader trackInfoDialogHolder;
	/**
	 * Created when the activity is constructed on the main thread. Posted runnables therefore run
	 * on the UI thread, even when a background callback posts them.
	 */
	private final Handler handler = new Handler();
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private PlayerType podcastPreferences = PlayerType.STREAM;
	private Toast toast = null;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private int displayRotation = -1;
	/**
	 * -1 means no request is pending. These fields carry the sound type and track index across the
	 * permission dialog, the settings screen and the system callback.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	
	private int toolbarColor;
	int appNameResId = -1;
	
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
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService == null)
				return;
			
			// The service is given this playlist before PLAY, so the index in the intent refers to
			// this list. A null playlist sends index 0.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
			playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			startService(playIntent);
			
			String analyticsEvent = getAnalyticsEvent();
			String pageName = getActivityTitleForAnalytics();
			
			Analytics.trackEvent("Radio", "Play", "Radio114309");
		}
		else if (id == R.id.pause)
		{
			if (audioService == null)
				return;
			
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null)
				return;

			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				// With nothing playing from this list, only the cursor moves. Nothing starts
				// playing.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles relative to the effective mode, so a stored preference wins over the list's
			// own field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The step reads the stored
			// preference, so a mode set from the options menu is the starting point.
			Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

			switch (currentRepeatMode)
			{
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int tag = item.getItemId();
		
		if (tag == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
		// Setting a sound first needs system write-settings access from Android M onwards, then
		// storage permission. canWriteSettings picks which step starts.
		case 1:	// Ringtone
			if (!ringtoneMenuEnabled)
				break;
			
			if (canWriteSettings())
				requestRingtonePermission(AUDIO_REQUEST_SET_RINGTONE, tag);
			else
				requestWriteSettingsPermission(AUDIO_REQUEST_SET_RINGTONE, tag);
			break;
			
		case 2:	// Notification
			if (!notificationMenuEnabled)
				break;
			
			if (canWriteSettings())
				requestRingtonePermission(AUDIO_REQUEST_SET_NOTIFICATION, tag);
			else
				requestWriteSettingsPermission(AUDIO_REQUEST_SET_NOTIFICATION, tag);
			break;
			
		case 3:	// Alarm
			if (!alarmMenuEnabled)
				break;
			
			if (canWriteSettings())
				requestRingtonePermission(AUDIO_REQUEST_SET_ALARM, tag);
			else
				requestWriteSettingsPermission(AUDIO_REQUEST_SET_ALARM, tag);
			break;
			
		case 4:	// Share
		{
			if (!shareMenuEnabled)
				break;
			
			String text;
			Intent intent = null;
			
			if (playlist != null)
			{
				// The share text comes from buildTrackLabel. An index with no item shows a toast
				// and starts nothing.
				AudioItem trackItem = playlist.getItem(tag);
				if (trackItem != null)
				{
					text = buildTrackLabel(trackItem);
					if (text.length() == 0)
						text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
					
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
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
			
			if (intent != null)
			{
				startActivity(intent);
			}
			break;
		}
		
		case 6:	// Track info
		{
			if (playlist == null)
				break;
			
			AudioItem trackItem = playlist.getItem(tag);
			if (trackItem != null)
			{
				// The item is stored before showDialog. The lookup itself starts in
				// onPrepareDialog, which reads pendingTrackInfoItem.
				pendingTrackInfoItem = trackItem;
				showDialog(DIALOG_VIEW_TRACK_INFO_WAIT);
			}
			break;
		}
			
		// Downloads the track and plays it when done. The PLAY intent carries the index, the
		// playlist id, the manager's action prefix, the title, and a pending LOAD intent, so the
		// service can restore the saved playlist before playing.
		case 11: // Start downloading
		{
			boolean started = false;
			
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(tag);
				if (trackItem != null)
				{
					if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist downloadPlaylist = playlist;
						AudioItem downloadItem = trackItem;

						String title;
						Intent playIntent;
						Intent loadPlaylistIntent;
						PendingIntent loadIntent;
						PendingIntent playPendingIntent;

						title = downloadItem.title;

						playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", tag);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

						if (downloadPlaylist != null)
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", downloadPlaylist.id);

						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114309_PlaylistManager.getActionPrefix());


						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);

						loadPlaylistIntent = Radio114309_PlaylistManager.createLoadIntent(this, "Radio114309_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the load and play intents stay separate.
						loadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);

						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadIntent);
						
						playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null)
						{
							// A bound cache service takes the call directly. Otherwise the same
							// request, with autoplay on, is sent as a DOWNLOAD service intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
								started = true;
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
								started = true;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			
			if (started)
			{
				String analyticsEvent = getAnalyticsEvent();
				String pageName = getActivityTitleForAnalytics();
				
				Analytics.trackEvent("Radio", "Play", "Radio114309");
			}
			break;
		}
		
		// Downloads into the cache without autoplay. Live streams and non-downloadable items are
		// ignored.
		case 12: // Cache
		{
			if (playlist == null)
				break;
			
			AudioItem cacheTrack = playlist.getItem(tag);
			if (cacheTrack != null)
			{
				if (cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(cacheTrack.uri);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", cacheTrack.uri);
						downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		}
			
		case 13: // Cancel caching
		{
			// Cancelling a download needs a bound cache service; there is no intent fallback here.
			if (playlist == null || audioCacheService == null)
				break;
			
			AudioItem cancelItem = playlist.getItem(tag);
			if (cancelItem != null)
			{
				audioCacheService.cancelDownload(cancelItem.uri);
			}
			break;
		}
			
		case 14: // Play
		case 15:
		{
			playTrack(tag);

			String analyticsEvent = getAnalyticsEvent();
			String pageName = getActivityTitleForAnalytics();
			
			Analytics.trackEvent("Radio", "Play", "Radio114309");
			break;
		}

		case 16: // Pause
		{
			if (audioService == null || playlist == null)
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds. A long-press on any other row is ignored.
			boolean isCurrentPlaylistPause = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag));
			if (!isCurrentPlaylistPause)
				break;
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
			break;
		}
			
		case 17: // Stop
		{
			if (audioService == null || playlist == null)
				break;
			boolean isCurrentPlaylistStop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag));
			if (!isCurrentPlaylistStop)
				break;
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
			break;
		}

		case 18: // Cancel Download
			if (audioService == null)
				break;

			if (playlist != null)
			{
				boolean needRedraw = false;
				
				// For the current track, playback is also stopped. Otherwise only the row's
				// download progress is reset to 0, and only if the cache service is bound.
				boolean isCurrentPlaylistCancel = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag));

				if (isCurrentPlaylistCancel)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					needRedraw = true;

					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(tag), 0);
					}
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(tag), 0);
						needRedraw = true;
					}
				}

				if (needRedraw)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
			
		case 19:	// Delete
		{
			int deleteIndex = tag;

			if (playlist == null)
				break;

			AudioItem deleteItem = playlist.getItem(deleteIndex);
			if (deleteItem == null)
				break;

			// Removes only the cached copy. The track stays in the playlist.
			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(deleteItem.uri);
			}
			else
			{
				Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", deleteItem.uri);
				startService(deleteIntent);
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
		boolean showingTrackInformation = false;

		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio114309_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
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

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}
	
		// The bundle restores the track-info dialog's data, the title text and the refresh flags.
		// A pending info item means the wait dialog was open, so it counts as showing info.
		if (savedInstanceState != null)
		{
			showingTrackInformation = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInformation;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showingTrackInformation = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		
		boolean fromNotification = false;
		// Autoplay extras are read only on a fresh start. A recreated activity must not replay the
		// requested track.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		
		if (savedInstanceState == null && !fromNotification)
			autoPlayPending = true;

		// While the manager is already loading or expanding, no new request is sent. Its broadcast
		// will deliver the list, and only an expansion shows the spinner.
		if (Radio114309_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio114309_track_types, R.array.Radio114309_track_files);

			if (Radio114309_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			// 24 * 60 * 60 * 1000 = 86,400,000 ms is the accepted maximum age of the saved file. 0
			// is sent while track info is shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio114309_track_types, R.array.Radio114309_track_files);
			if (playlistExpandable)
			{
				Intent loadPlaylistIntent;

				needRefreshAction = true;

				// A day-old saved playlist is accepted unless track info is being shown
				long desiredMaxAge = (!showingTrackInformation && !showingTrackInfo ? (24 * 60 * 60 * 1000) : 0);

				// Try to load the playlist from persistent storage
				loadPlaylistIntent = new Intent("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.action.LOAD", null, this, Radio114309_PlaylistManager.class);
				loadPlaylistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114309_playlist.json");
				loadPlaylistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredMaxAge);
				// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
				// PlaylistManagerReceiver handles once onStart has registered it.
				startService(loadPlaylistIntent);
			}
			else
			{
				// A non-expandable list is built from the resource arrays in this call. It gets
				// the stored shuffle mode and repeat OFF, and refreshList shows it at once.
				Playlist.PlaylistExpander expander;
				
				expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio114309/radio_playlist_0";
				expander = expander.fromResources(this,
						R.array.Radio114309_track_files, R.array.Radio114309_track_titles,
						R.array.Radio114309_track_descriptions, R.array.Radio114309_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 makes applyToolbarTheme take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case DIALOG_VIEW_TRACK_INFO_WAIT:
			ProgressDialog waitDialog = new ProgressDialog(this);
			dialog = waitDialog;
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_VIEW_TRACK_INFO_WAIT);
						}
					}
				});
			break;
			
		case DIALOG_VIEW_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
			dialog = infoBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled)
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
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
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		if (titleBlinker != null)
			titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
		case R.id.refresh:
		{
			saveListState();
			expandPlaylist();
			
			String analyticsEvent = getAnalyticsEvent();
			String pageName = getActivityTitleForAnalytics();
			
			Analytics.trackEvent("Radio", "Refresh", "Radio114309");

			Analytics.trackEvent("Radio", "Refresh", null);
			break;
		}

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Repeat choices need a playlist; without one the item goes to the superclass.
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				result = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				result = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				result = false;
			break;

		case R.id.share:
		{
			String shareText;
			
			shareText = "";
			// The share text prefers the service's now-playing text (skipping no_track), plus the
			// uri for a remote item. Otherwise it uses this list's current track, and last of all
			// the app name. For example, no service and index -1 gives listening_to with the app
			// name.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String currentTitle = audioService.getNowPlayingText();
				
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, currentTitle);
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";
						
						shareText += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem trackItem = playlist.getCurrentItem();
				shareText = buildTrackLabel(trackItem);
			}
			
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		}

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		default:
			result = false;
			break;
		}

		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stores the scroll position and the player state each time the screen is left.
		saveListState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_VIEW_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText;
				View heading;
				View line;
				TextView infoText;
	
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the dialog lays out its text.
						// Until then, scrollTo would have nothing to scroll.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
			}
			break;
			
		case DIALOG_VIEW_TRACK_INFO_WAIT:
			final AudioItem item = pendingTrackInfoItem;
			
			if (item != null)
			{
				// Live streams query the stream's status page unless that same uri failed last
				// time. Assets are read through a file descriptor, and any other item is fetched
				// by UrlInfoTask.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						StreamInfoTask.Callback resultHandler;
						
						resultHandler = new StreamInfoTask.Callback()
						{
							@Override
							public void onStreamInfo(StreamInfo trackInfo)
							{
								// A failure ends here too, with StreamInfo.empty() after onError.
								if (trackInfo != StreamInfo.empty())
									lastBadHtml = null;
								
								showTrackInfo(item, trackInfo, null);
							}

							@Override
							public void onError(String url, int code)
							{
								// The failing uri is remembered, so the next request for it skips
								// the network.
								lastBadHtml = item.uri;
							}
						};
						
						StreamInfoTask shoutcastTask = new StreamInfoTask(resultHandler);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]
							{
								item.uri,
							});
					}
					else
					{
						// Just display the playlist data
						StreamInfo trackInfo = StreamInfo.empty();
						showTrackInfo(item, trackInfo, null);
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					MetadataCallback resultHandler;
					
					resultHandler = new MetadataCallback()
						{
							@Override
							public void onMetadata(MediaMetadata metadata)
							{
								showTrackInfo(item, StreamInfo.empty(), metadata);
							}
						};

					if (item.isAsset())
					{
						AssetFileDescriptor descriptor;
						boolean okay = false;
							
						AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
						trackInfoTask = assetTask;
						
						try
						{
							// Assets live under the playlist folder when one is set. For example,
							// folder "f" and uri "a.mp3" open "f/a.mp3".
							String trackPath = item.uri;
							String albumPath = playlist != null ? playlist.folder : null;
							
							if (albumPath != null && !"".equals(albumPath))
							{
								trackPath = albumPath + "/" + trackPath;
							}
							
							descriptor = getAssets().openFd(trackPath);
							assetTask.execute(new AssetFileDescriptor[]
								{
									descriptor,
								});
							okay = true;
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
						// If the asset cannot be opened, the task is never run. The spinner is
						// removed from a posted runnable, after this method returns.
						if (!okay)
						{
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_VIEW_TRACK_INFO_WAIT);
											Toast.makeText(Radio114309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
							}
						}
					}
					else
					{
						UrlInfoTask htmlTask;
						
						htmlTask = new UrlInfoTask(resultHandler);
						trackInfoTask = htmlTask;
						
						htmlTask.execute(new String[]
							{
								item.uri,
							});
					}
				}
			}
			else
			{
				// With no pending item there is nothing to look up, so the spinner is closed and
				// an error toast is shown.
				if (handler != null)
				{
					handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_VIEW_TRACK_INFO_WAIT);
								Toast.makeText(Radio114309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
				}

				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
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
		switch (requestCode)
		{
		case AUDIO_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case AUDIO_REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case AUDIO_REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case AUDIO_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
				{
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Ads are refreshed on return only for expandable playlists.
		if (playlistExpandable)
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that an instance is being handed over across recreation, before the superclass
		// returns it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (infoScrollView != null)
			{
				trackInfoScrollY = infoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		podcastPreferences = PodcastPreferences.getPlayerType(this);
		
		// serviceBindRequested stops a second bind during the gap before onServiceConnected sets
		// serviceBound.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound)
			audioCacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Returns at once while the service is still unbound. onServiceConnected calls it again.
		updatePlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The list is saved unless the manager is already saving or expanding, because its own
		// save covers that case.
		if (playlistExpandable && !Radio114309_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Clearing trackTitleView makes the next updatePlaybackUi fetch the title from the service
		// again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color; the controls keep their background but still get the text
		// color.
		if (color != -1)
		{
			toolbarColor = color;
			
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTheme(textColor);
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index, such as a click during a layout change, is ignored.
		if (index < 0)
			return;

		// Start playing the requested track
		playTrack(index);

		String analyticsEvent = getAnalyticsEvent();
		String pageName = getActivityTitleForAnalytics();

		Analytics.trackEvent("Radio", "Play", "Radio114309");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
			return;
		
		if (!playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled)
		{
			if (hasTelephony())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationMenuEnabled)
		{
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmMenuEnabled)
		{
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareMenuEnabled)
		{
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio114309_activity_title);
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
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}
	
	private void requestRingtonePermission(int requestCode, int itemIndex)
	{
		String permission;
		
		// Stores the request before asking, because the permission and rationale callbacks only
		// receive the request code.
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = itemIndex;
		permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		// Without storage permission, the rationale dialog is shown first when the system suggests
		// one. The answer arrives in onRequestPermissionsResult with the same request code.
		if (PermissionChecker.checkSelfPermission(this, permission) != PermissionChecker.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio114309.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
									break;
									
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// With the permission already held, the sound is set at once and the pending state is
			// cleared here.
			switch (requestCode)
			{
			case AUDIO_REQUEST_SET_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case AUDIO_REQUEST_SET_NOTIFICATION:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case AUDIO_REQUEST_SET_ALARM:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}
	
	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo, final MediaMetadata metadata)
	{
		// May be called from a task callback. The state is cleared first, and the dialog work is
		// posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_VIEW_TRACK_INFO_WAIT);
						
						String title;
						String shoutcastInfo;
						
						// Only a result other than StreamInfo.empty() adds the stream status block.
						if (trackInfo != null && trackInfo != StreamInfo.empty())
						{
							String lineSeparator = System.getProperty("line.separator");
							
							if (trackInfo.getSongTitle().length() > 0)
								title = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
							else
								title = item.title;
							
							shoutcastInfo = (getString((trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
									+ lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
									+ lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
									+ lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
									+ lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate));
						}
						else
						{
							title = item.title;
							shoutcastInfo = "";
						}
						
						trackInfoTitle = title;
						trackInfoShoutcast = shoutcastInfo;
						// Metadata fields become empty strings when no metadata was read, so those
						// dialog sections are hidden.
						trackInfoArtist = (metadata != null ? metadata.artist : "");
						trackInfoAlbum = (metadata != null ? metadata.album : "");
						trackInfoYear = (metadata != null ? metadata.year : "");
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(DIALOG_VIEW_TRACK_INFO);

						// The analytics label depends on whether the uri is not the last failed
						// one.
						boolean validHtml = isNewHtml(item.uri);
						String analyticsInfo;
						analyticsInfo = (validHtml ? "Valid 7.html" : "Invalid 7.html");
						Analytics.trackEvent("Radio", "Show Track Info", analyticsInfo);
					}
				});
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Applies to both the activity's list and the service's list, which may be different
		// objects. commit() writes synchronously, so getPlaylistMode sees the new value at once.
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
	{
		// The service, the list and the stored preference are all updated. Later loads read the
		// preference and keep this mode.
		if (audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		if (playlist != null)
			playlist.repeatMode = newRepeatMode;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private boolean isNewHtml(String html)
	{
		// Returns true for a non-null uri that differs from the last failed one. For example,
		// lastBadHtml "a" and input "a" give false, and input "b" gives true; null always gives
		// false.
		boolean newHtml = false;
		
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
			{
				newHtml = true;
			}
		}
		
		return newHtml;
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private SharedPreferences getPrefs()
	{
		// Holds PLAYLIST_MODE and REPEAT_MODE. The list scroll and player state use getPreferences
		// instead.
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
	}
	
	private void setControlsVisible(boolean showingPlay)
	{
		// The pause button is shown only when asked and when the service plays this playlist. For
		// example, true while another list plays still shows play.
		boolean isCurrentPlaylist = showingPlay && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
	
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	
	private void showToast(String message)
	{
		// One Toast is reused, so quick repeated mode changes replace the text instead of
		// stacking.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(int requestCode, final int itemIndex)
	{
		// Opens the system screen where write-settings access is granted for this package. The
		// outcome arrives in onActivityResult with code 50.
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = itemIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:" + "com.mivorio.dev516441.app488490"));
							startActivityForResult(writeSettingsIntent, AUDIO_REQUEST_WRITE_SETTINGS);
							break;
						}
							
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
	}
	
	private void setTimeText(String text)
	{
		// The view is looked up lazily, because the controls come from an inflated stub.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private int textColor = -536870913;
	private int textColorAlt = -536870913;
	
	private void applyToolbarTheme(int argb)
	{
		int toolbarTheme;
		
		// -1 resolves the text color from the toolbar theme. Any other value is used directly.
		// textColorAlt starts as that color and becomes the theme accent when a theme exists.
		if (argb == -1)
		{
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				argb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = argb;
			}
		}
		else
		{
			textColor = argb;
		}
		
		textColorAlt = textColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);

		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView;
		
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

	}

	private void setAsSound(int position, int type)
	{
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// a phone radio for ringtones. The first failure shows a toast and returns. Only a passing
		// item is sent to SetRingtoneService with its folder and type.
		if (isExternalStorageMounted())
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			AudioItem audioItem = null;
			
			if (playlist.isValidIndex(position))
				audioItem = playlist.getItem(position);

			if (audioItem == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (audioItem.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			final Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void playTrack(int index)
	{
		// The index is set before the item is read. The item comes from the adapter, so a missing
		// adapter means nothing plays.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
	
		// Only play when the track exists and the service is connected
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
			startService(playIntent);
		
			// Nulling the title view lets updatePlaybackUi fetch the new track's title, since it
			// only calls setTrackTitle when that view is null.
			trackTitleView = null;
			// If the service is not yet bound, it is bound with the same intent.
			// onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * -1 means no track was requested; a value of 0 or more is the row to autoplay.
	 */
	private int autoPlayTrackIndex = -1;
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
						titleBlinker.start();
				}
			}
		
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist;
				
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Try to automatically reconcile the activity and service playlists
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or paused on another list. For
				// example, a requested index 3 while paused on this same list plays nothing, and
				// the request is still cleared.
				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
						playTrack(0);
					autoPlayPending = false;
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
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service switches to its default data file and preloads this activity's
			// cache file. The rows then have cache states to show.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;
			
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio114309_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			trackInfoDialogHolder = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible, which makes the paused time
	 * blink. stop() callers reset it to visible afterwards.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is not found, so the saved state keeps the
		// latest title.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		
		switch (type)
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
			// Only the three RingtoneManager types are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(resId);
	}

	private static String getAnalyticsEvent()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private void expandPlaylist()
	{
		Intent intent;
		
		// Hands the manager an empty list that carries the path, play order and owner. The manager
		// fills it from the four resource arrays, saves it to the JSON file, and broadcasts
		// PLAYLIST_EXPANDED.
		intent = new Intent("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114309_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio114309/radio_playlist_0";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio114309_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114309_track_files);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114309_track_titles);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114309_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114309_track_types);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114309_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the progress action, or defers it until the menu exists.
		showRefreshAction();
	}

	private void refreshList()
	{
		// Creates the adapter the first time and swaps the list afterwards, then restores the
		// scroll. Autoplay here mirrors onServiceConnected: whichever of the two runs with both a
		// playlist and a bound service plays once, and the flags stop the other.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114309));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if(playlist == null || audioService == null) return;
		
		if (autoPlayTrackIndex >= 0) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList))
			{
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList))
			{
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}
	
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The order chosen from the menu (setShuffleMode) comes first.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private void restoreListScroll()
	{
		// Scrolls to the row saved by saveListState, or to row 0 when none was saved.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if(prefs != null)
		{
			final int listScrollIndex = prefs.getInt("listIndex", 0)	;
			if(layoutManager != null)
				layoutManager.scrollToPosition(listScrollIndex);
		}
	}
	
	private void saveListState()
	{
		if(layoutManager == null) return;

		// NO_POSITION, meaning no row is fully visible, is stored as 0.
		int listScrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if(listScrollIndex == RecyclerView.NO_POSITION)
			listScrollIndex = 0;

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs == null) return;

		SharedPreferences.Editor prefsEditor;
		prefsEditor = prefs.edit();
		if(prefsEditor == null) return;

		prefsEditor.putInt("listIndex", listScrollIndex);

		if (playlist != null) {
			prefsEditor.putString("playerState", playlist.playbackState.name());
			prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		prefsEditor.commit();
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// False while unbound, with no playlist, or while the service holds another list. Most UI
		// updates depend on this.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings()
	{
		// Before Android M no special access is needed, so the result is always true there.
		boolean permissionGranted;
	
		permissionGranted = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			permissionGranted = Settings.System.canWrite(this);
		
		return permissionGranted;
	}
	
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the time display and reschedules itself every 1000 ms while the service is
		// playing. A position of -1 shows 0:00.
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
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
					seekBar.postDelayed(this, 1000);
			}
			else
			{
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
					currentTimeView.postDelayed(this, 1000);
			}
		}
	};
	
	private boolean hasTelephony()
	{
		TelephonyManager tm;
		
		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as having telephony. Only PHONE_TYPE_NONE gives
		// false.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		
		return false;
	}

	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered in refreshPending.
		// onCreateOptionsMenu then shows the progress action.
		boolean deferred = false;

		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		else
			deferred = true;

		refreshPending = deferred;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}
	
	private void updatePlaybackUi()
	{
		int position;

		// Nothing changes while unbound or while another list plays. The progress updater is
		// restarted after 1 s so only one copy runs.
		if (audioService == null)
			return;

		if(isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				position = audioService.getPosition();
				setTimeText((position != -1 ? TimeFormatter.format(position) : "0:00"));

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			setControlsVisible(audioService.isPlaying());

		}
	}
	
	private void savePlaylist()
	{
		Intent intent;

		// Save to disk
		intent = new Intent("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.action.SAVE", null, this, Radio114309_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114309_playlist.json");
		Radio114309_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Copies the service's position and state into the activity's playlist, then hands that
	 * playlist back to the service. Playlist.ensureLoaded() is called before any comparison.
	 */
	private void syncServicePlaylistToActivity()
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist;
			
			servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();

				// Matching lists only need the state copied. For the same list that no longer
				// matches, the service's index is kept if it still points at the current item.
				// Otherwise that item is searched by identity, then by uri, and an index of -1
				// leaves ours unchanged.
				if (!servicePlaylist.matches(playlist))
				{
					// A different playlist keeps the service untouched
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						trackIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
					
						if (currentItem != null)
						{
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = playlist.indexOfUri(currentItem.uri);
						}
					}

					if (playlist.isValidIndex(trackIndex))
						playlist.setCurrentIndex(trackIndex);
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			// The service gets our list even when it had none, and then plays from this object.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}
}
