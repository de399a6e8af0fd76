/*
 * Drives a radio playlist screen. It lists the playlist's items in a RecyclerView, sends play,
 * pause, stop, previous and next to AudioService as intents, and offers per-row actions for track
 * info, sharing, caching and setting a track as a ringtone, notification or alarm sound. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Radio114330_PlaylistManager, which hands it over through a static setter and getter plus local
 * broadcasts; PlaylistManagerReceiver then passes it to the audio service and to the adapter.
 * AudioService and AudioCacheService are bound in onStart and released in onStop, and the
 * playlist, audioService and cacheService fields are shared by the connections, receivers, menus
 * and CacheSyncTask. Track info takes two dialog steps: the context menu stores the row's item and
 * shows dialog 3, whose preparation starts a fetch task built with this activity and the item, and
 * showTrackInfo turns a result into dialog 2.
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
 * Acts as click listener for the three control buttons and as the adapter's row-click and
 * context-menu listener; refreshList passes this activity to the PlaylistAdapter constructor three
 * times for those roles.
 */
public class Radio114330 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Reconciles each playlist row's cache record with the files on disk and with the player's
	 * current state, off the main thread. doInBackground returns a Boolean telling whether any
	 * flag or status was written, and onPostExecute redraws the list only in that case. Because it
	 * is a raw AsyncTask, parameters and result travel as Object.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute(); doInBackground dereferences it without a null check
		 * and reads the activity's fields from the worker thread.
		 */
		Radio114330 activity;

		protected final Object doInBackground( Object[] paramArrayOfParams )
		{
			boolean changed = false;

			// Nothing is examined unless both a playlist and a bound cache service exist; the
			// result then stays false and no redraw happens.
			if ( activity.playlist != null && activity.cacheService != null )
			{
				// Both settings are read once per run, so a settings change during a scan applies
				// only from the next task.
				final boolean keepCached = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if ( activity.audioService != null )
				{
					// carriedOver is true when the service holds this same playlist. Only then is
					// the service's current item used as playItem; otherwise AudioItem.empty()
					// stands in, and rows are compared against that.
					final boolean carriedOver = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					final AudioItem playItem = ( carriedOver ) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int c = activity.playlist.size();
					// isCancelled() is checked before every item, so the cancel(true) issued in
					// onStop ends the scan between rows.
					for ( int i = 0; i < c && !isCancelled(); i++ )
					{
						final AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						final String path = item.uri;
						final boolean isPlayItem = item.isSameAs( playItem );
						// Only items the cache service already tracks have their cached flag or
						// state adjusted; unknown items can still receive a play state further
						// down.
						if ( activity.cacheService.isItemKnown( path ) )
						{
							final CacheItem ci = activity.cacheService.getItem( path );
							// A row marked as cached keeps the mark only if caching is enabled, a
							// non-empty file name is recorded and that file exists under
							// getItemPath. Example: caching turned off gives keepCached false, so
							// the flag is cleared even though the file is still present.
							if ( ci.cached )
							{
								boolean cacheValid = keepCached;
								if ( cacheValid )
								{
									if ( activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 )
									{
										final File cachedFile = new File( activity.cacheService.getItemPath( ci.fileName ) );
										cacheValid = cachedFile.exists();
									}
									else
									{
										cacheValid = false;
									}
								}
								if ( !cacheValid )
								{
									activity.cacheService.setItemFlag( path, false );
									changed = true;
								}
							}
							else if ( ci.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean cacheValid = keepCached;
								if ( cacheValid )
								{
									if ( activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 )
									{
										final File cachedFile = new File( activity.cacheService.getItemPath( ci.fileName ) );
										cacheValid = cachedFile.exists();
									}
									else
									{
										cacheValid = false;
									}
								}
								if ( cacheValid )
								{
									activity.cacheService.setItemFlag( path, true );
								}
								else
								{
									activity.cacheService.setItemStatus( path, CacheItem.CacheState.NONE );
								}
								changed = true;
							}
							// Queued rows are downloaded only when auto-download is on and the
							// item is downloadable and not a live stream. This does not set
							// changed.
							if ( autoDownload && ci.state == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
								{
									activity.cacheService.downloadFile( item.uri );
								}
							}
							else if ( ci.state == CacheItem.CacheState.PLAYING || ci.state == CacheItem.CacheState.STREAMING )
							{
								// The condition is true unless the row is the service's current
								// item on this same playlist, so a leftover PLAYING or STREAMING
								// mark on any other row is turned into STOPPED.
								if ( ( !carriedOver ) || ( carriedOver && !isPlayItem ) )
								{
									activity.cacheService.setItemStatus( path, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}
						// Applies to every row, known to the cache or not. The service's current
						// item gets STREAMING or PLAYING while playing and PAUSED while paused; a
						// stopped service leaves its status as it is.
						if ( carriedOver && isPlayItem )
						{
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
								{
									activity.cacheService.setItemStatus( path, CacheItem.CacheState.STREAMING );
								}
								else
								{
									activity.cacheService.setItemStatus( path, CacheItem.CacheState.PLAYING );
								}
								changed = true;
							}
							else if ( activity.audioService.isPaused() )
							{
								activity.cacheService.setItemStatus( path, CacheItem.CacheState.PAUSED );
								changed = true;
							}
						}
					}
				}
				else
				{
					// No audio service bound
					final int c = activity.playlist.size();
					// Without an audio service only the file checks run, with no play states. The
					// continue statements skip rows that need no write, so changed is set only
					// when a flag or status really changed. Example: a cached row whose file
					// exists is skipped, while a cached row whose file is gone has its flag
					// cleared and counts as a change.
					for ( int i = 0; i < c && !isCancelled(); i++ )
					{
						final AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						final String path = item.uri;
						if ( activity.cacheService.isItemKnown( path ) )
						{
							final CacheItem ci = activity.cacheService.getItem( path );
							if ( ci.cached )
							{
								boolean cacheValid = keepCached;
								if ( cacheValid )
								{
									if ( activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 )
									{
										final File cachedFile = new File( activity.cacheService.getItemPath( ci.fileName ) );
										cacheValid = cachedFile.exists();
									}
									else
									{
										cacheValid = false;
									}
								}
								if ( !cacheValid )
								{
									activity.cacheService.setItemFlag( path, false );
								}
								else
								{
									continue;
								}
							}
							else if ( ci.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean cacheValid = keepCached;
								if ( cacheValid )
								{
									if ( activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 )
									{
										final File cachedFile = new File( activity.cacheService.getItemPath( ci.fileName ) );
										cacheValid = cachedFile.exists();
									}
									else
									{
										cacheValid = false;
									}
								}
								if ( cacheValid )
								{
									activity.cacheService.setItemFlag( path, true );
								}
								else
								{
									activity.cacheService.setItemStatus( path, CacheItem.CacheState.NONE );
								}
							}
							else
							{
								continue;
							}
							changed = true;
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				final AudioCacheService audioCacheService = activity.cacheService;
			}

			// The result is boxed for onPostExecute, which casts it back to Boolean.
			return Boolean.valueOf( changed );
		}

		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. A cancelled task never touches the adapter, and one that found
		 * nothing to change does not force a full redraw.
		 */
		protected final void onPostExecute( Object o )
		{
			Boolean update = (Boolean)o;
			if ( !isCancelled() )
			{
				if ( update.booleanValue() )
				{
					if ( activity.recyclerView != null )
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Kept as it is only when applyToolbarColors receives -1 and the toolbar theme attribute
	 * resolves to 0; every other path overwrites it.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is called. Together they stop onStart and playTrack from binding a second time
	 * while a connection is pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags start false. Each one decides both whether its context-menu entry is added and
	 * whether onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Holds the visibility that the next blink tick will apply; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private int toolbarColor;
	private final Handler handler = new Handler();
	/**
	 * Inflated in onCreateDialog for id 2; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These trackInfo values are written by fillTrackInfo or restored from the saved bundle, so
	 * the info dialog can be rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int rotation = -1;
	/**
	 * Set from the "AutoPlayTrack" extra only on a fresh launch; -1 means none. It is consumed
	 * once, by whichever of refreshList and onServiceConnected first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. It is saved with
	 * the instance state and compared against the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * null means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Can be swapped for the service's own instance in onServiceConnected, or for the manager's
	 * loaded playlist in PlaylistManagerReceiver, so other code must not keep an old reference.
	 */
	private Playlist playlist;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3) and parcelled into the
	 * saved state, so a recreated activity treats the dialog as still showing.
	 */
	AudioItem pendingTrackInfoItem;
	private TrackInfoLoader trackInfoLoader;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The most recent CacheSyncTask; onStop cancels it.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Resolved lazily in onCreate; the share actions use it for the app-name fallback text.
	 */
	int appNameResId = -1;
	/**
	 * These pending values carry a ringtone request through the permission dialogs and system
	 * callbacks; -1 means nothing is pending. They are reset after the action runs or the user
	 * declines or cancels.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * seekBar, timeCurrentView, titleView and the buttons are looked up lazily with findViewById.
	 * onStop nulls titleView and seekBar, and playTrack nulls titleView, so the next update looks
	 * them up again.
	 */
	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewTrackInfoHtml compares item URIs with this value; volatile makes a write from one
	 * thread visible to readers on another.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning records a request to expand the refresh action before the menu exists;
	 * needRefreshAction decides whether the refresh item stays in the menu. Both survive
	 * recreation through the saved bundle.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private AudioService audioService;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public final void onServiceConnected( ComponentName componentName, IBinder binder )
		{
			// The service comes from the binder's serviceRef; the later steps check audioService
			// for null before using it.
			audioService = (AudioService)( (ServiceBinder)binder ).serviceRef.get();
			serviceBound = true;

			// The title, time and buttons are refreshed first so they match the service as soon as
			// it is bound.
			updatePlaybackUi();

			// Paired with stopBlinking in onStop: a service still paused on this playlist resumes
			// the blinking time display.
			if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				startBlinking();
			}

			if ( playlist != null && audioService != null )
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already has a non-empty copy of this playlist, its instance is
				// adopted by both the activity and the adapter, so both share one current index
				// and playback state. A service with an empty list gets ours instead. A service
				// holding a different non-empty playlist is left alone.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				// && binds tighter than ||, so playback may start when the service is stopped, or
				// when it is paused on another playlist. Example: a service paused on this
				// playlist gives false, so it is not restarted from the top.
				final boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() );
				// Both autoplay flags are cleared here so a later refreshList does not start
				// playback a second time.
				if ( autoPlayTrack >= 0 )
				{
					if ( mayStart )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					if ( mayStart )
					{
						playTrack( 0 );
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference is kept until onDestroy.
		public final void onServiceDisconnected( ComponentName componentName )
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected( ComponentName componentName, IBinder binder )
		{
			// The cache service is switched to "audio_cache.dat" before this activity's own cache
			// file is preloaded.
			cacheService = (AudioCacheService)( (ServiceBinder)binder ).serviceRef.get();
			cacheBound = true;
			cacheService.switchCurrentFile( "audio_cache.dat" );
			cacheService.preloadCache( "Radio114330_cache.dat" );
		}

		// trackInfoLoader is nulled together with the cache binding.
		public final void onServiceDisconnected( ComponentName componentName )
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	// Toggles the current time text on and off while paused
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( timeCurrentView != null )
			{
				// The view is shown when the flag is true and hidden otherwise, then the flag
				// flips, so consecutive ticks alternate. With the flag at false, the first tick
				// hides the time.
				if ( blinkVisible )
				{
					timeCurrentView.setVisibility( View.VISIBLE );
				}
				else
				{
					timeCurrentView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = !blinkVisible;
			}
		}
	} );
	/**
	 * Updates the seek bar and time text from the service position and re-posts itself every 1000
	 * ms only while the service reports playing, so the loop ends when playback stops. A position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService == null )
			{
				return;
			}
			// With a seek bar the loop is posted on the seek bar, otherwise on the time view;
			// onStop removes the callback from both views for this reason.
			if ( seekBar != null )
			{
				int position = audioService.getPosition();
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					setCurrentTimeText( "0:00" );
				}
				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressUpdater, 1000L );
				}
				return;
			}
			int position = audioService.getPosition();
			if ( position != -1 )
			{
				setCurrentTimeText( TimeFormatter.format( position ) );
			}
			else
			{
				setCurrentTimeText( "0:00" );
			}
			if ( audioService.isPlaying() )
			{
				timeCurrentView.postDelayed( progressUpdater, 1000L );
			}
		}
	};

	/**
	 * Builds the share text for one item. Artist, album and year are added in brackets after a
	 * non-empty title. Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)";
	 * album "B" alone gives "Song (B)". Remote items get the URI appended after a space. With no
	 * title the URI alone is used. The result is always passed through the listening_to string,
	 * even when the text is empty.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String text = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear )
				{
					String details = title + " (";
					if ( hasArtist )
					{
						details = details + artist;
						if ( hasAlbum )
						{
							details = details + ", " + album;
						}
						if ( hasYear )
						{
							details = details + ", " + year;
						}
					}
					else if ( !hasAlbum )
					{
						if ( hasYear )
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if ( hasYear )
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if ( item.isRemote() )
				{
					text = ( title.length() > 0 ? title + " " : title ) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				if ( item.uri != null && item.uri.length() > 0 )
				{
					text = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, text );
	}

	/**
	 * requestType 1, 2 and 3 map to ringtone types 1, 2 and 4. If storage write permission is
	 * missing, a rationale dialog or a direct request is shown, using requestType as the request
	 * code; onRequestPermissionsResult then completes the action with pendingTrackIndex. If
	 * permission is already granted, the action runs at once and the pending values are cleared.
	 */
	private void setRingtoneOrSound( int requestType, int trackIndex )
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) )
			{
				showPermissionDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions( Radio114330.this,
												new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType );
										return;
									}

									// Cancel, or any other button, drops the pending request so a
									// later permission result does not act on it.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										return;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						} );
				return;
			}
			ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType );
			return;
		}
		switch ( requestType )
		{
			case 1:
				setRingtoneForTrack( trackIndex, 1 );
				break;

			case 2:
				setRingtoneForTrack( trackIndex, 2 );
				break;

			case 3:
				setRingtoneForTrack( trackIndex, 4 );
				break;

			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Posts the dialog work to the handler, which was created with the activity, so a callback
	 * from a task may call this method. Clearing infoTask and pendingTrackInfoItem first marks the
	 * fetch as finished, and a saved state written afterwards will not restart it.
	 */
	void showTrackInfo( final AudioItem item, final StreamInfo info )
	{
		infoTask = null;
		pendingTrackInfoItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so the next request
					// creates a new one. The info dialog opens scrolled to the top.
					removeDialog( 3 );
					fillTrackInfo( item, info );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					Analytics.trackEvent( "Radio", "Show Track Info", isNewTrackInfoHtml( item.uri ) ? "Valid 7.html" : "Invalid 7.html" );
				}
			} );
		}
	}

	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		if ( playlist != null )
		{
			// The local and the service playlist may be different objects, so the mode is set on
			// each one that exists.
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				// Stored under "PLAYLIST_MODE", which getPlaylistMode reads before any playlist
				// field; commit writes synchronously.
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		// The mode goes to the service, to the local playlist and to the "REPEAT_MODE" preference.
		// The repeat indicator and PlaylistManagerReceiver read it back from the preference, with
		// "OFF" as the default.
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * StreamInfo.empty() is compared by reference. Artist, album and year are always blanked here,
	 * so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo( AudioItem item, StreamInfo info )
	{
		String shoutcastText;
		if ( info != null && info != StreamInfo.empty() )
		{
			final String newline = System.getProperty( "line.separator" );
			// With a song title the dialog title becomes the item title, a blank line and the
			// song. Example: "Station", a line break, a blank line, then "Song".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			// Five lines: online or offline (any non-zero status counts as online), current and
			// unique listeners, peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
					.append( getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( newline )
					.append( getString( R.string.metadata_current_listeners, Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) ).append( newline )
					.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners ) ) ).append( newline )
					.append( getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners ) ) ).append( newline )
					.append( getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ) ) ).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
	{
		// The same click listener serves OK and Cancel; it tells them apart through the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton(android.R.string.ok,  clickListener ).setNegativeButton(android.R.string.cancel,  clickListener ).setOnCancelListener( cancelListener ).create().show();
	}

	private void updatePlayControls( boolean playing )
	{
		// The pause button is shown only while playing and while the service holds this playlist;
		// otherwise the play button is shown. Example: if another screen's playlist is playing,
		// this screen shows play.
		final boolean showPause = playing && isPlayingThisPlaylist();
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( showPause )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
				return;
			}
			pauseButton.setVisibility( View.GONE );
		}
	}

	private boolean isNewTrackInfoHtml( String uri )
	{
		// False for a null URI or for the URI recorded in lastBadHtml; onPrepareDialog then skips
		// fetching stream info and shows empty info.
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult for 50 checks canWriteSettings again and, if allowed, resumes through
	 * setRingtoneOrSound with the pending values, which then runs the storage-permission step.
	 */
	private void requestWriteSettingsPermission( int requestType, int trackIndex )
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
								intent.setData( Uri.parse( "package:com.mivorio.dev516441.app488490" ) );
								startActivityForResult( intent, 50 );
								return;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				} );
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track if it is still there
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			final Playlist current = audioService.getPlaylist();
			if ( current != null )
			{
				// Playlist.ensureLoaded() runs before the two playlists are compared.
				Playlist.ensureLoaded();
				if ( !current.matches( playlist ) )
				{
					// When the service's list does not match, it must at least be the same
					// playlist; otherwise the method returns and the service keeps its own list.
					if ( !current.isSamePlaylist( newPlaylist ) )
					{
						return;
					}
					// The service's index is kept if its old list still holds the playing item
					// there; otherwise the playing item is looked up in the new list, first with
					// indexOf and then by URI. Example: service index 3 holding item X carries 3
					// over; service index -1 while X plays finds X at, say, 5 in the new list.
					int index = current.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( current.getItem( index ), audioService.getCurrentItem() ) )
					{
						final AudioItem playingItem = audioService.getCurrentItem();
						if ( playingItem != null )
						{
							index = newPlaylist.indexOf( playingItem );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( playingItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that was not found (-1) or is out of range leaves the new list's
					// own current index unchanged.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The playback state is copied whenever the service had a playlist, including when
				// the lists match.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	private void showToast( String message )
	{
		// A single Toast is reused, so a new message replaces the text of the one showing instead
		// of queueing behind it.
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void applyToolbarColors( int color )
	{
		// -1 means the text color is taken from the toolbar theme. The accent color is derived
		// from the same theme with the text color as the second argument. The text color tints the
		// play, pause and stop icons, the title and the time.
		if ( color == -1 )
		{
			final int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
			if ( themeId != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
				toolbarTextColor = color;
			}
		}
		else
		{
			toolbarTextColor = color;
		}
		toolbarAccentColor = toolbarTextColor;
		final int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
		if ( themeId != 0 )
		{
			toolbarAccentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeId ), toolbarTextColor );
		}
		ImageView play = (ImageView)findViewById( R.id.play );
		if ( play != null )
		{
			play.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pause = (ImageView)findViewById( R.id.pause );
		if ( pause != null )
		{
			pause.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
		}
		TextView trackTitle = (TextView)findViewById( R.id.track_title );
		if ( trackTitle != null )
		{
			trackTitle.setTextColor( toolbarTextColor );
		}
		TextView timeCurrent = (TextView)findViewById( R.id.time_current );
		if ( timeCurrent != null )
		{
			timeCurrent.setTextColor( toolbarTextColor );
		}
		ImageView stop = (ImageView)findViewById( R.id.stop );
		if ( stop != null )
		{
			stop.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * The checks run in a fixed order: external storage mounted, playlist present, index valid
	 * with a non-null item, not a live stream, and telephony for ringtone type 1. Each failure
	 * shows a long toast and stops. On success SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneForTrack( int trackIndex, int ringtoneType )
	{
		if ( !isExternalStorageMounted() )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}
		if ( playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		AudioItem item;
		if ( playlist.isValidIndex( trackIndex ) )
		{
			item = playlist.getItem( trackIndex );
		}
		else
		{
			item = null;
		}
		if ( item == null )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}
		if ( item.type.isLiveStream() )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}
		if ( !hasTelephony() && ringtoneType == 1 )
		{
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}
		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item );
		intent.putExtra( "com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		intent.putExtra( "com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
		startService( intent );
	}

	private void setCurrentTimeText( String text )
	{
		if ( timeCurrentView == null )
		{
			timeCurrentView = (TextView)findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( text );
		}
	}

	private void playTrack( int trackIndex )
	{
		if ( playlist != null )
		{
			// The current index is moved even when no service is bound, so the list can mark the
			// row.
			playlist.setCurrentIndex( trackIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that index and a service is bound.
		if ( ( adapter != null ? adapter.getItem( trackIndex ) : null ) != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex );
			startService( intent );
			// Nulling titleView makes the following updatePlaybackUi, or the one run after
			// connecting, refresh the title.
			titleView = null;
			// When the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then refreshes the UI, so the method returns here.
			if ( !serviceBound )
			{
				bindRequested = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle( String text )
	{
		// statusText is updated even when the view is missing, so saved state and stop handling
		// see the latest text.
		statusText = text;
		if ( titleView == null )
		{
			titleView = (TextView)findViewById( R.id.track_title );
		}
		if ( titleView != null )
		{
			titleView.setText( text );
		}
	}

	private String getRingtoneTypeName( int ringtoneType )
	{
		int resId;
		// Only types 1, 2 and 4 are mapped; any other value throws. The callers in this file pass
		// only those three.
		switch ( ringtoneType )
		{
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( ringtoneType ) ) );
		}
		return getString( resId );
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a playlist built empty, with the current shuffle mode and repeat OFF, in the manager
	 * through the static setter. The manager service is then asked to expand it from the resource
	 * arrays and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED or ERROR,
	 * and the refresh spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio114330_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Radio114330/radio_playlist_12";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio114330_PlaylistManager.setLoadedPlaylist( expander.build() );
		intent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114330_track_files );
		intent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114330_track_titles );
		intent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114330_track_descriptions );
		intent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114330_track_types );
		intent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114330_playlist.json" );
		intent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshProgress();
	}

	private void refreshList()
	{
		if ( recyclerView == null )
		{
			return;
		}
		// The adapter is created on the first call and only given the new playlist after that, so
		// the RecyclerView keeps one adapter.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio114330 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		restoreScrollPosition();
		// Autoplay is handled here too, because the playlist may arrive after the service
		// connects. With no service or no playlist the flags stay set for onServiceConnected.
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// Same rule as in onServiceConnected: start when stopped, or when paused on a
				// different playlist.
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else
			{
				if ( !autoPlayPending )
				{
					// Nothing is pending, so the flag is left as it is.
					return;
				}
				final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
				{
					playTrack( 0 );
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Holds the "PLAYLIST_MODE" and "REPEAT_MODE" values read across this activity.
		return getSharedPreferences( "com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE );
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The mode chosen from the menu (setShuffleMode) comes first.
		final String storedMode = getAudioPreferences().getString( "PLAYLIST_MODE", null );
		// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
		// ShuffleMode.
		Playlist.ShuffleMode shuffleMode = ( storedMode != null ? Playlist.ShuffleMode.valueOf( storedMode ) : null );
		// Without a stored mode the fallback is the playlist's mode, then the service's, then
		// SEQUENTIAL.
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition()
	{
		// Uses the activity's own preferences, not the audio ones; "listIndex" defaults to 0, the
		// top of the list.
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null )
		{
			final int listIndex = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	private void saveScrollPosition()
	{
		if ( layoutManager != null )
		{
			// The first completely visible row is saved; -1, when no row is fully visible, is
			// stored as 0. The playback state name and current index are stored alongside it when
			// a playlist exists.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == -1 )
			{
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstVisible );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking()
	{
		// The time is made visible again after stopping, so a pause never leaves it hidden.
		if ( blinker != null && timeCurrentView != null )
		{
			blinker.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Broadcasts and control updates for other playlists are ignored through this check.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime check for writing system settings, so it counts as
		// allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this ) : true;
	}

	private void resetProgress()
	{
		if ( seekBar == null )
		{
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED; other states, such as read-only,
		// return false.
		return "mounted".equals( Environment.getExternalStorageState() );
	}

	private void showRefreshProgress()
	{
		// Before the menu exists the request is remembered in refreshSpinning, and
		// onCreateOptionsMenu expands the action once refreshMenuItem is found.
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void hideRefreshProgress()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshSpinning = false;
	}

	private void startBlinking()
	{
		if ( blinker != null )
		{
			blinker.start();
		}
	}

	private void updatePlaybackUi()
	{
		// Does nothing unless the service holds this playlist. The title is set only when
		// titleView is null, that is after onStop or playTrack, so broadcast-driven titles are not
		// overwritten on every call.
		if ( audioService != null && isPlayingThisPlaylist() )
		{
			if ( audioService.hasCurrentTrack() )
			{
				if ( titleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}
				final int position = audioService.getPosition();
				setCurrentTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() && timeCurrentView != null )
				{
					// The updater is removed before it is posted again, so repeated calls keep one
					// running loop.
					timeCurrentView.removeCallbacks( progressUpdater );
					timeCurrentView.postDelayed( progressUpdater, 1000L );
				}
			}
			else
			{
				setCurrentTimeText( "0:00" );
			}
			updatePlayControls( audioService.isPlaying() );
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.action.SAVE", null,
				this, Radio114330_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114330_playlist.json" );
		// The playlist is stored through the static setter before the service starts, so the save
		// action finds it; the same JSON file name is used for loading.
		Radio114330_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}

	@Override
	public final void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent( "Radio", "Play", "Radio114330" );
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id the row position; onContextItemSelected decodes both. The ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			final AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneEnabled && hasTelephony() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio114330_activity_title );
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
		// The parent classes come from the resource array activity_000_classes.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		switch ( requestCode )
		{
			case 50:
			{
				if ( canWriteSettings() )
				{
					// The action resumes only when both pending values were kept; if writing is
					// still not allowed, both are cleared.
					if ( pendingRequestType != -1 && pendingTrackIndex != -1 )
					{
						setRingtoneOrSound( pendingRequestType, pendingTrackIndex );
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			}
		}
		super.onActivityResult( requestCode, resultCode, intent );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick( View v )
	{
		if ( v == null )
		{
			return;
		}

		final int id = v.getId();
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				// The playlist is handed over on each press, and playback starts at its current
				// index (0 with no playlist) with player type 3.
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				final Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex );
				playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3 );
				startService( playIntent );

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Radio", "Play", "Radio114330" );
			}
		}
		else if ( id == R.id.pause )
		{
			// Pause
			if ( audioService != null )
			{
				final Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( pauseIntent );
			}
		}
		else if ( id == R.id.stop )
		{
			// Stop
			if ( audioService != null )
			{
				final Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( stopIntent );
			}
		}
		else if ( id == R.id.prev )
		{
			// Previous
			if ( isPlayingThisPlaylist() )
			{
				final Intent prevIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( prevIntent );
			}
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next )
		{
			// Skip
			if ( isPlayingThisPlaylist() )
			{
				final Intent skipIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( skipIntent );
			}
			else if ( playlist != null )
			{
				playlist.advance( Playlist.AdvanceMode.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Shuffle
			final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			// Any mode other than SEQUENTIAL toggles to SEQUENTIAL.
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat )
		{
			// Repeat
			final Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf( getAudioPreferences().getString( "REPEAT_MODE", "OFF" ) );
			// The next mode follows the stored preference, not the playlist field: OFF, ONE_TRACK,
			// ALL_TRACKS, then OFF again.
			switch ( repeat )
			{
				case OFF:
				{
					// Go to repeat current
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				}
				break;

				case ONE_TRACK:
				{
					// Go to repeat all
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				}

				case ALL_TRACKS:
				{
					// Go to repeat off
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				}

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id holds the row position; -1 goes straight to the superclass.
		final int trackIndex = item.getItemId();
		if ( trackIndex == -1 )
		{
			return super.onContextItemSelected( item );
		}

		switch ( item.getGroupId() )
		{
			case 1:
			{
				// Set Ringtone
				if ( ringtoneEnabled )
				{
					// Writing system settings is checked first; setRingtoneOrSound then handles
					// storage permission, so one action can pass through two permission prompts.
					if ( canWriteSettings() )
					{
						setRingtoneOrSound( 1, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( 1, trackIndex );
					}
				}
				break;
			}

			case 2:
			{
				// Set Notification sound
				if ( notificationEnabled )
				{
					if ( canWriteSettings() )
					{
						setRingtoneOrSound( 2, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( 2, trackIndex );
					}
				}
				break;
			}

			case 3:
			{
				// Set Alarm sound
				if ( alarmEnabled )
				{
					if ( canWriteSettings() )
					{
						setRingtoneOrSound( 3, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( 3, trackIndex );
					}
				}
				break;
			}

			case 4:
			{
				// Share now playing
				if ( shareEnabled )
				{
					Intent intent = null;

					if ( playlist != null )
					{
						final AudioItem selected = playlist.getItem( trackIndex );
						if ( selected != null )
						{
							String shareText = buildNowPlayingText( selected );
							// With no share text built, the text falls back to listening_to with
							// the app name.
							if ( shareText.length() == 0 )
							{
								final String station = AppUtils.getAppName( this, appNameResId );
								shareText = getString( R.string.listening_to, station );
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, shareText );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					if ( intent != null )
					{
						startActivity( intent );
					}
				}
				break;
			}

			case 11:
			{
				// Queue Audio Item Download
				if ( playlist == null )
				{
					break;
				}

				final AudioItem audioItem = playlist.getItem( item.getItemId() );
				if ( audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream() )
				{
					break;
				}

				// Two RequestCodes.next() values give the play PendingIntent and the playlist-load
				// PendingIntent different request codes, so neither replaces the other.
				final int priority = RequestCodes.next();
				final Playlist tempPlaylist = playlist;
				final String title = audioItem.title;

				// The play intent travels inside a PendingIntent, so playback can start once the
				// download finishes; it carries the track index, player type, playlist id, manager
				// prefix, title and a PendingIntent to reload the playlist file.
				final Intent playIntent = new Intent( "com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class );
				playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.TRACK_INDEX", item.getItemId() );
				playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3 );
				if ( tempPlaylist != null )
				{
					playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", tempPlaylist.id );
				}
				playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114330_PlaylistManager.getActionPrefix() );
				if ( title != null && !title.isEmpty() )
				{
					playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.TITLE", title );
				}
				final Intent loadIntent = Radio114330_PlaylistManager.createLoadIntent( this, "Radio114330_playlist.json" );
				playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
				final PendingIntent playPendingIntent = PendingIntent.getService( this, priority, playIntent, 0 );
				if ( playPendingIntent != null )
				{
					// With a bound cache service the download is requested directly; otherwise a
					// DOWNLOAD intent with autoplay on starts the service.
					if ( cacheService != null )
					{
						cacheService.download( audioItem.uri, false, true, playPendingIntent );
					}
					else
					{
						final Intent cacheIntent = new Intent( "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
						cacheIntent.putExtra( "com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri );
						cacheIntent.putExtra( "com.mivorio.dev516441.app488490.extra.AUTOPLAY", true );
						cacheIntent.putExtra( "com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playPendingIntent );
						startService( cacheIntent );
					}

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent( "Radio", "Play", "Radio114330" );
				}
				else
				{
					Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
				}
			}
			break;

			case 12:
			{
				// Cache Audio Item
				if ( playlist == null )
				{
					break;
				}

				final AudioItem audioItem = playlist.getItem( item.getItemId() );
				if ( audioItem == null || !audioItem.isDownloadable() )
					break;
				if ( audioItem.type.isLiveStream() )
					break;
				// Same choice as for queueing: a direct call when bound, else a DOWNLOAD intent
				// with autoplay off.
				final Intent cacheIntent;
				if ( cacheService == null )
				{
					cacheIntent = new Intent( "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
					cacheIntent.putExtra( "com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri );
					cacheIntent.putExtra( "com.mivorio.dev516441.app488490.extra.AUTOPLAY", false );
				}
				else
				{
					cacheService.downloadFile( audioItem.uri );
					break;
				}
				startService( cacheIntent );
				break;
			}

			case 13:
			{
				// Cancel Audio Item Download
				if ( playlist == null )
				{
					break;
				}

				// Cancelling needs the bound cache service; without it nothing happens.
				if ( cacheService == null )
				{
					break;
				}

				final AudioItem audioItem = playlist.getItem( item.getItemId() );
				if ( audioItem == null )
				{
					break;
				}

				cacheService.cancelDownload( audioItem.uri );
				break;
			}

			case 14:
			case 15:
			{
				// Start Audio Item Playback
				playTrack( item.getItemId() );

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Radio", "Play", "Radio114330" );
				break;
			}

			case 16:
			{
				// Pause Audio Item Playback
				if ( audioService != null && playlist != null )
				{
					final boolean carriedOver = playlist.isSamePlaylist( audioService.getPlaylist() );
					// Pausing acts only when the service holds this playlist and the chosen row is
					// its current index.
					boolean areSamePlaylist = carriedOver && playlist.isCurrentIndex( item.getItemId() );
					if ( areSamePlaylist )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						final Intent pauseIntent = new Intent( audioService.getPauseAction(), null,
											this, audioService.getClass() );
						startService( pauseIntent );
					}
				}
			}
			break;

			case 17:
			{
				// Stop Audio Item Playback
				if ( audioService != null && playlist != null )
				{
					final boolean carriedOver = playlist.isSamePlaylist( audioService.getPlaylist() );
					boolean areSamePlaylist = carriedOver && playlist.isCurrentIndex( item.getItemId() );
					if ( areSamePlaylist )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						final Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
						startService( stopIntent );
					}
				}
			}
			break;

			case 18:
			{
				// Stop Audio Item Playback and Clear Position
				if ( audioService != null && playlist != null )
				{
					boolean updateList = false;
					final boolean carriedOver = playlist.isSamePlaylist( audioService.getPlaylist() );
					boolean areSamePlaylist = carriedOver && playlist.isCurrentIndex( item.getItemId() );
					// For the playing row, playback is stopped and its stored progress reset to 0;
					// for any other row only the progress is reset, and only with a bound cache
					// service.
					if ( areSamePlaylist )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						audioService.stopPlayback();
						if ( cacheService != null )
						{
							cacheService.setItemProgress( playlist.getUri( item.getItemId() ), 0 );
						}
						updateList = true;
					}
					else if ( cacheService != null )
					{
						cacheService.setItemProgress( playlist.getUri( item.getItemId() ), 0 );
						updateList = true;
					}
					if ( updateList )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19:
			{
				// Delete Cached Audio Item
				if ( playlist == null )
				{
					break;
				}

				final AudioItem audioItem = playlist.getItem( item.getItemId() );
				if ( audioItem == null )
				{
					break;
				}

				final Intent cacheIntent;
				if ( cacheService == null )
				{
					cacheIntent = new Intent( "com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
					cacheIntent.putExtra( "com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri );
				}
				else
				{
					cacheService.deleteCachedFile( audioItem.uri );
					break;
				}
				startService( cacheIntent );
			}
			break;

			case 6:
			{
				// Show Track Info
				if ( playlist == null )
				{
					break;
				}

				AudioItem audioItem = playlist.getItem( item.getItemId() );
				if ( audioItem != null )
				{
					// Storing the item before showDialog(3) is required: onPrepareDialog reads it
					// to start the fetch.
					pendingTrackInfoItem = audioItem;
					showDialog( 3 );
				}
			}
			break;

			default:
			{
				return super.onContextItemSelected( item );
			}
		}

		return true;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio114330_activity_title );

		ViewStub viewStub = (ViewStub)findViewById( R.id.music_controls );
		if ( viewStub != null )
		{
			// The controls layout is inflated into the stub; setInflatedId(-1) leaves the inflated
			// view's own id in place.
			viewStub.setLayoutResource( R.layout.radio_controls );
			viewStub.setInflatedId( -1 );
			final View view = viewStub.inflate();
			if ( view == null )
			{
				viewStub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		if ( stopButton == null )
		{
			stopButton = (ImageButton)findViewById( R.id.stop );
		}
		if ( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}

		recyclerView = RecyclerView.class.cast( findViewById( R.id.recycler ) );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameResId == -1 )
		{
			appNameResId = AppUtils.getAppNameResId( this );
		}

		// The local showingTrackInfo also becomes true when a fetch was pending, while the field
		// keeps only the saved flag; both feed the maximum age below.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackInfoItem != null )
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );

			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}
			refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		// Intent extras are read only on a fresh launch, so recreation does not trigger autoplay
		// again.
		if ( intent != null && savedInstanceState == null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// autoPlayPending is true only on a fresh launch that did not come from a notification;
		// otherwise it takes gettingTrackInfo, which is false here.
		autoPlayPending = ( savedInstanceState == null && !fromNotification ) ? true : gettingTrackInfo;

		if ( !Radio114330_PlaylistManager.isLoading( this ) )
		{
			boolean expandable = Playlist.isExpandable( this,
						R.array.Radio114330_track_types,
						R.array.Radio114330_track_files );
			playlistExpandable = expandable;
			// An expandable playlist is loaded from the JSON file by the manager service; a
			// non-expandable one is built from the resource arrays right here and shown at once.
			if ( expandable )
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; the maximum age is 0 instead whenever track info is
				// showing or being fetched.
				final long maxAge = ( !this.showingTrackInfo && !showingTrackInfo ) ? 86400000L : 0L;
				final Intent playlistLoadIntent = new Intent( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.action.LOAD", null, this, Radio114330_PlaylistManager.class );
				playlistLoadIntent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114330_playlist.json" );
				playlistLoadIntent.putExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
				startService( playlistLoadIntent );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Radio114330/radio_playlist_12";
				Playlist.PlaylistExpander withTracks = expander.fromResources( this,
                                R.array.Radio114330_track_files,
                                R.array.Radio114330_track_titles,
                                R.array.Radio114330_track_descriptions,
                                R.array.Radio114330_track_types );
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = this.getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is still loading, the expandable flags are recomputed only on a
			// fresh launch, since recreation restored them from the bundle.
			if ( savedInstanceState == null )
			{
				boolean expandable = Playlist.isExpandable( this,
										R.array.Radio114330_track_types,
										R.array.Radio114330_track_files );
				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}
			if ( Radio114330_PlaylistManager.isExpanding( this ) )
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, adLayout );

		final Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			rotation = display.getRotation();
		}

		// -1 takes the text color from the theme until onToolbarSwatchReady supplies one.
		applyToolbarColors( -1 );
	}

	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		ProgressDialog pd;
		// Id 2 is the info dialog and id 3 the progress dialog. showDialog reuses a created dialog
		// and onPrepareDialog refreshes it each time; removeDialog(3) forces a new progress dialog
		// next time.
		switch ( id )
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// Clearing the flag stops onSaveInstanceState from recording the
								// dialog as open.
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
				break;
			}

			case 3:
				pd = new ProgressDialog( this );
				dialog = pd;
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog cancels the fetch and forgets the item,
						// so no result opens the info dialog afterwards.
						if ( infoTask != null )
						{
							infoTask.cancel( true );
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;

			default:
			{
				dialog = super.onCreateDialog( id );
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// The share item is forced into the toolbar with its icon; with sharing off it is removed
		// from the menu.
		if ( shareMenuEnabled )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    int iconResourceId = R.drawable.ic_share_black_24dp;

                    item.setIcon( iconResourceId );
                }
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is started here.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshSpinning )
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, adLayout );
	}

	@Override
	public void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		// audioService is nulled only here, not in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = true;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			}

			case R.id.refresh:
			{
                saveScrollPosition();
                expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Radio", "Refresh", "Radio114330" );

				Analytics.trackEvent( "Radio", "Refresh", null );
			}
			break;

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				}
				else
				{
					handled = false;
				}
				break;
			}

			// Share now playing
			case R.id.share:
			{
				String shareText = "";
				// Sharing prefers the service's now-playing text, skipping the no_track text, and
				// appends the URI of a remote item; otherwise it uses the playlist's current item;
				// with neither it falls back to the app name.
				if ( audioService != null && audioService.hasCurrentTrack() )
				{
					String track = audioService.getNowPlayingText();
					if ( track != null && track.length() > 0 )
					{
						if ( !track.equals( getString( R.string.no_track ) ) )
						{
							shareText = getString( R.string.listening_to, track );
						}
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if ( playingItem != null && playingItem.isRemote() )
					{
						if ( shareText.length() > 0 )
						{
							shareText += " ";
						}
						shareText += playingItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem current = playlist.getCurrentItem();
					shareText = buildNowPlayingText( current );
				}
				if ( shareText.length() == 0 )
				{
					final String station = AppUtils.getAppName( this, appNameResId );
					shareText = getString( R.string.listening_to, station );
				}
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, shareText );
				startActivity( intent );
				break;
			}

			// The shuffle cases set handled to false, so the superclass also receives these items.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if ( audioService != null )
				{
					final Intent stopIntent = new Intent( audioService.getStopAction(),
											null, this,
											audioService.getClass() );
					startService( stopIntent );
				}
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		// The superclass is consulted only for items not handled here.
		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Scroll position, playback state and current index are saved on every pause.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		// For the info dialog, each section's heading, divider and text are shown for a non-empty
		// value and hidden for an empty one. fillTrackInfo blanks artist, album and year, so only
		// title, stream details and description can appear.
		if ( id == 2 )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView title = (TextView)trackInfoView.findViewById( R.id.title_text );
				if ( title != null )
				{
					title.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
				}

				View headerView;
				View divider;
				TextView info;
				headerView = trackInfoView.findViewById( R.id.artist_heading );
				divider = trackInfoView.findViewById( R.id.artist_line );
				info = (TextView)trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.VISIBLE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.VISIBLE );
					}
					if ( info != null )
					{
						info.setText( trackInfoArtist );
						info.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.GONE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.GONE );
					}
					if ( info != null )
					{
						info.setVisibility( View.GONE );
					}
				}
				headerView = trackInfoView.findViewById( R.id.album_heading );
				divider = trackInfoView.findViewById( R.id.album_line );
				info = (TextView)trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.VISIBLE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.VISIBLE );
					}
					if ( info != null )
					{
						info.setText( trackInfoAlbum );
						info.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.GONE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.GONE );
					}
					if ( info != null )
					{
						info.setVisibility( View.GONE );
					}
				}
				headerView = trackInfoView.findViewById( R.id.year_heading );
				divider = trackInfoView.findViewById( R.id.year_line );
				info = (TextView)trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.VISIBLE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.VISIBLE );
					}
					if ( info != null )
					{
						info.setText( trackInfoYear );
						info.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.GONE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.GONE );
					}
					if ( info != null )
					{
						info.setVisibility( View.GONE );
					}
				}
				headerView = trackInfoView.findViewById( R.id.shoutcast_heading );
				divider = trackInfoView.findViewById( R.id.shoutcast_line );
				info = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.VISIBLE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.VISIBLE );
					}
					if ( info != null )
					{
						info.setText( trackInfoShoutcast );
						info.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.GONE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.GONE );
					}
					if ( info != null )
					{
						info.setVisibility( View.GONE );
					}
				}
				headerView = trackInfoView.findViewById( R.id.description_heading );
				divider = trackInfoView.findViewById( R.id.description_line );
				info = (TextView)trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.VISIBLE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.VISIBLE );
					}
					if ( info != null )
					{
						info.setText( trackInfoDescription );
						info.setVisibility( View.VISIBLE );
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if ( scroll != null )
						{
							// The saved scroll offset is applied in a posted runnable, after the
							// text has been laid out.
							scroll.post( new Runnable()
							{
								public void run()
								{
									scroll.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( headerView != null )
					{
						headerView.setVisibility( View.GONE );
					}
					if ( divider != null )
					{
						divider.setVisibility( View.GONE );
					}
					if ( info != null )
					{
						info.setVisibility( View.GONE );
					}
				}
			}
		}
		else if ( id == 3 )
		{
			// Starts the fetch for the stored item: stream info for live streams, asset metadata
			// for assets, URL metadata otherwise. Each task gets a callback object built with this
			// activity and the item.
			final AudioItem item = pendingTrackInfoItem;
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					// A live stream whose URI equals lastBadHtml skips the network fetch and shows
					// empty stream info at once.
					if ( isNewTrackInfoHtml( item.uri ) )
					{
						pendingTrackInfoItem = item;
						StreamInfoTask.Callback listener = new Radio114330_TrackInfoLoadListener( this, item );
						StreamInfoTask shoutcastTask = new StreamInfoTask( listener );
						infoTask = shoutcastTask;
						shoutcastTask.execute( new String[]{ item.uri } );
					}
					else
					{
						showTrackInfo( item, StreamInfo.empty() );
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					MetadataCallback callback = new Radio114330_MediaMetadataCallback( this, item );
					if ( item.isAsset() )
					{
						AssetInfoTask assetTask = new AssetInfoTask( callback );
						infoTask = assetTask;
						try
						{
							String assetFromUri = item.uri;
							// Asset paths are prefixed with the playlist folder. Example: folder
							// "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
							// uses the URI alone.
							String assetPath = playlist != null ? playlist.folder : null;
							if ( assetPath != null && !"".equals( assetPath ) )
							{
								assetFromUri = assetPath + "/" + assetFromUri;
							}
							AssetFileDescriptor afd = getAssets().openFd( assetFromUri );
							assetTask.execute( new AssetFileDescriptor[]{ afd } );
						}
						catch ( IOException e )
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog shows the item with null stream info.
							e.printStackTrace();
							infoTask = null;
							pendingTrackInfoItem = null;

							if ( handler != null )
							{
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo( item, null );
									}
								} );
							}
						}
					}
					else
					{
						UrlInfoTask htmlTask = new UrlInfoTask( callback );
						infoTask = htmlTask;
						htmlTask.execute( new String[]{ item.uri } );
					}
				}
			}
			else
			{
				// A missing item, for example after recreation without one, gives an error toast
				// and an analytics event instead of a fetch.
				if ( handler != null )
				{
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							showToast( getString( R.string.error_invalid_track_index ) );
						}
					} );
				}
				Analytics.trackEvent( "Radio", "Show Track Info", "Error (AudioItem null)" );
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
			// Request codes 1, 2 and 3 are the requestType values from setRingtoneOrSound and map
			// to ringtone types 1, 2 and 4. A denial does nothing, and the pending values are
			// cleared afterwards in every case.
			case 1:
			{
				// Set ringtone
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneForTrack( pendingTrackIndex, 1 );
				}

				break;
			}

			case 2:
			{
				// Set notification sound
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneForTrack( pendingTrackIndex, 2 );
				}

				break;
			}

			case 3:
			{
				// Set alarm sound
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneForTrack( pendingTrackIndex, 4 );
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			// Ads are refreshed on restart only for expandable playlists.
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is kept across a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// The keys written here are the ones onCreate reads back; the dialog's scroll offset is
		// taken from the live view only while the info dialog is showing.
		if ( pendingTrackInfoItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View view = trackInfoView.findViewById( R.id.scrollview );
			if ( view != null )
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// bindRequested stops a second bind while a connection is pending; the START action binds
		// with player type 3.
		if ( !serviceBound && !bindRequested )
		{
			bindRequested = true;
			final Intent playIntent = new Intent( "com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class );
			playIntent.putExtra( "com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3 );
			bindService( playIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		if ( !cacheBound )
		{
			// cacheBound takes bindService's return value, so it is true as soon as the bind is
			// requested; onServiceConnected sets it again.
			cacheBound = bindService( new Intent( "com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// The receivers are registered with the LocalBroadcastManager, so they get only broadcasts
		// sent inside this process.
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev516441.app488490.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new Radio114330.AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new Radio114330.SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}
		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new Radio114330.PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
		// Uses whatever audioService reference is still held; before any connection it is null and
		// nothing is drawn.
		updatePlaybackUi();
	}

	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if ( playlistExpandable && !Radio114330_PlaylistManager.isSaving( this ) )
		{
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, since it reads
		// cacheService from the worker thread.
		if ( syncTask != null )
		{
			syncTask.cancel( true );
			syncTask = null;
		}

		if ( serviceBound )
		{
			unbindService( audioConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if ( audioReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		if ( timeCurrentView != null )
		{
			timeCurrentView.removeCallbacks( progressUpdater );
		}
		if ( seekBar != null )
		{
			seekBar.removeCallbacks( progressUpdater );
		}

		// onServiceConnected starts blinking again after the next onStart if still paused.
		stopBlinking();

		// titleView and seekBar are nulled so the next start looks them up again and
		// updatePlaybackUi rewrites the title.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		// -1 leaves the controls' background unchanged. textColor of -1 falls back to the theme's
		// text color.
		if ( color != -1 )
		{
			// The background color is kept in toolbarColor and applied to the music_controls view
			// when that view exists.
			toolbarColor = color;
			LinearLayout mc = (LinearLayout)findViewById( R.id.music_controls );
			if ( mc != null )
			{
				mc.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarColors( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Updates the controls from AudioService broadcasts. Any broadcast arriving while the service
	 * holds another playlist is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			final boolean thisPlaylist = isPlayingThisPlaylist();

			if ( !thisPlaylist )
			{
				return;
			}

			if ( "com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals( action ) )
			{
				final String stateChanged = intent.getStringExtra( "com.mivorio.dev516441.app488490.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0 );
				// Enum.valueOf throws for a missing or unknown state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateChanged );
				switch ( state )
				{
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayControls( true );
						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;

					case Stopped:
						resetProgress();
						updatePlayControls( false );
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track text.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayControls( true );
						stopBlinking();
						break;

					case Paused:
						updatePlayControls( false );
						startBlinking();
						break;

					default:
						break;
				}

				// The rows' cache states follow the player.
				syncTask = new CacheSyncTask();
				// A new sync task is started for every state change, and the list is also redrawn
				// at once without waiting for its result.
				syncTask.activity = Radio114330.this;
				syncTask.execute();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar == null )
				{
					seekBar = (SeekBar)findViewById( R.id.seekbar );
				}
				// The seek bar gets the reported position when it exists; the time text is updated
				// either way.
				if ( seekBar != null )
				{
					final int progress = intent.getIntExtra( "com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( progress );

					setCurrentTimeText( TimeFormatter.format( progress ) );
				}
				else
				{
					final int positionChangedTo = intent.getIntExtra( "com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0 );
					setCurrentTimeText( TimeFormatter.format( positionChangedTo ) );
				}
			}
			else if ( "com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title is not already no_track, matching the Stopped branch
				// above.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
				{
					nowPlayingText = "";
				}
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev516441.app488490.broadcast.ERROR".equals( action ) )
			{
				final String errorMessage = intent.getStringExtra( "com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
				{
					// Error messages replace the title only when one is provided.
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Handles the manager's results: LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
	 * starts an expansion, and the ERROR case stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String playlistManagerAction = intent.getAction();
			if ( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( playlistManagerAction ) )
			{
				// Computed before playlist is replaced, so it compares the service with the
				// previous playlist; it is also true when the service has no playlist yet.
				boolean isPlaylistSame = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf( getAudioPreferences().getString( "REPEAT_MODE", "OFF" ) );
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio114330_PlaylistManager.getLoadedPlaylist();
				if ( loaded != null )
				{
					// Repeat and shuffle are the modes chosen from the menu (getPlaylistMode) on every load.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					// A loaded playlist is saved again at once, with the stored repeat and shuffle
					// modes applied.
					savePlaylist();
					if ( isPlaylistSame )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						startBlinking();
					}
				}
			}
			else if ( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( playlistManagerAction ) )
			{
				// A playlist that could not be loaded is rebuilt by expanding it from resources.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( playlistManagerAction ) )
			{
				boolean isPlaylistSame = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf( getAudioPreferences().getString( "REPEAT_MODE", "OFF" ) );
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio114330_PlaylistManager.getLoadedPlaylist();
				if ( loaded != null )
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					if ( isPlaylistSame )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				// The spinner stops after an expansion even when no playlist came back.
				hideRefreshProgress();
			}
			else if ( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( playlistManagerAction ) )
			{
			}
			else if ( "com.mivorio.dev516441.app488490.Radio114330.PlaylistManager.broadcast.ERROR".equals( playlistManagerAction ) )
			{
                String sStatus = intent.getStringExtra( "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS" );
                if ( sStatus != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( sStatus );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}
}
