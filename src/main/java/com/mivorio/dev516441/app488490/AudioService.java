package com.mivorio.dev516441.app488490;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The started and bound service that plays the screens' playlists with MediaPlayer, streaming
 * each track from its uri. The screens send it play, pause, stop, next and previous as start
 * commands and hear its state, position, title, track changes and errors as local broadcasts.
 * At a track's end it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	static final String ACTION_START = "com.mivorio.dev516441.app488490.audio.action.START";
	static final String ACTION_PLAY = "com.mivorio.dev516441.app488490.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.mivorio.dev516441.app488490.audio.action.PAUSE";
	static final String ACTION_STOP = "com.mivorio.dev516441.app488490.audio.action.STOP";
	static final String ACTION_NEXT = "com.mivorio.dev516441.app488490.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.mivorio.dev516441.app488490.audio.action.PREVIOUS";
	static final String BCAST_STATE_CHANGED = "com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED";
	static final String BCAST_POSITION_CHANGED = "com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED";
	static final String BCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BCAST_TRACK_CHANGED = "com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED";
	static final String BCAST_ERROR = "com.mivorio.dev516441.app488490.broadcast.ERROR";
	static final String EXTRA_STATE = "com.mivorio.dev516441.app488490.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev516441.app488490.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = "com.mivorio.dev516441.app488490.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev516441.app488490.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	private static final long POSITION_INTERVAL_MS = 1000;

	/** the running service, which the playlist managers' static calls reach */
	private static AudioService instance;

	/** the screen's player type, sent back with every state change */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/** set while a play command waits for its playlist to be loaded */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			Intent bcast = newBroadcast(BCAST_POSITION_CHANGED);
			bcast.putExtra(EXTRA_SEEK_POSITION, getPosition());
			broadcastManager.sendBroadcast(bcast);
			handler.postDelayed(this, POSITION_INTERVAL_MS);
		}
	};

	/** A playlist manager has loaded a playlist; a play command may be waiting for it. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		takeWaitedPlaylist(playlist);
	}

	/** A playlist manager has expanded a playlist; a play command may be waiting for it. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		takeWaitedPlaylist(playlist);
	}

	private static void takeWaitedPlaylist(final Playlist loaded)
	{
		final AudioService service = instance;
		if (service == null || loaded == null)
			return;

		// The managers call from their worker thread; the player is driven from the main thread.
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
				{
					service.autoPlay = false;
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
			return START_NOT_STICKY;

		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : -1));
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

			// A play command for a playlist the service no longer holds has the playlist reloaded
			// from its saved file first, and plays when the manager reports it loaded.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				autoPlay = true;
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					autoPlay = false;
				}
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stopPlayback();
			stopSelf();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
				startTrack(playlist.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.size() > 0)
			{
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		handler.removeCallbacksAndMessages(null);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Hands the service a playlist; what is playing goes on until the next command. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Turns on or off starting the track a play command waits for once its playlist is loaded. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean hasCurrentTrack()
	{
		return (currentItem != null);
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	/** Playing, or preparing to play. */
	public boolean isPlaying()
	{
		return (state == PlaybackState.Playing || state == PlaybackState.Preparing);
	}

	public boolean isPaused()
	{
		return (state == PlaybackState.Paused);
	}

	public boolean isStopped()
	{
		return (state == PlaybackState.Stopped);
	}

	/** The current track is played from the network. */
	public boolean isStreaming()
	{
		return (state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote());
	}

	/** The position in the current track in seconds, or -1 while there is none to tell. */
	public int getPosition()
	{
		if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused))
			return -1;

		return (player.getCurrentPosition() / 1000);
	}

	public String getNowPlayingText()
	{
		if (currentItem == null)
			return "";

		return ((currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri);
	}

	/** Stops and releases the player; the current track stays for the next play. */
	public void stopPlayback()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/**
	 * Plays the playlist's track at index. The current track, when paused, resumes; when already
	 * playing or preparing, it goes on. Index -1, which the screens send for a list with no current
	 * track yet, plays its first track.
	 */
	private void play(int index)
	{
		if (index == -1)
			index = 0;
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem))
		{
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}

		startTrack(index);
	}

	private void pause()
	{
		if (state != PlaybackState.Playing)
			return;

		player.pause();
		setState(PlaybackState.Paused);
	}

	/** Starts the playlist's track at index from its beginning. */
	private void startTrack(int index)
	{
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		broadcastManager.sendBroadcast(newBroadcast(BCAST_TRACK_CHANGED));

		Intent textBcast = newBroadcast(BCAST_NOW_PLAYING_TEXT_CHANGED);
		textBcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(textBcast);

		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			player.setDataSource(currentItem.uri);
		}
		catch (IOException | RuntimeException e)
		{
			fail();
			return;
		}
		player.prepareAsync();
		setState(PlaybackState.Preparing);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
			startTrack(playlist.getCurrentIndex());
		else
			stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void fail()
	{
		stopPlayback();

		Intent bcast = newBroadcast(BCAST_ERROR);
		bcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error_unable_to_play));
		broadcastManager.sendBroadcast(bcast);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;

		handler.removeCallbacks(positionTicker);
		if (state == PlaybackState.Playing)
			handler.post(positionTicker);

		Intent bcast = newBroadcast(BCAST_STATE_CHANGED);
		bcast.putExtra(EXTRA_STATE, state.name());
		bcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(bcast);

		updateNotification();
	}

	private Intent newBroadcast(String action)
	{
		Intent bcast = new Intent(action);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		return bcast;
	}

	/** Playing keeps the service in the foreground with its notification; paused, the notification stays; stopped, it goes. */
	private void updateNotification()
	{
		if (state == PlaybackState.Stopped)
		{
			stopForeground(true);
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_playback)
				.setContentTitle(getNowPlayingText())
				.setOnlyAlertOnce(true)
				.addAction(0, getString(R.string.playback_action_previous), commandIntent(ACTION_PREVIOUS));
		if (state == PlaybackState.Paused)
			builder.addAction(0, getString(R.string.playback_action_play), commandIntent(ACTION_PLAY));
		else
			builder.addAction(0, getString(R.string.playback_action_pause), commandIntent(ACTION_PAUSE));
		builder.addAction(0, getString(R.string.playback_action_stop), commandIntent(ACTION_STOP))
				.addAction(0, getString(R.string.playback_action_next), commandIntent(ACTION_NEXT));

		// Tapping the notification returns to the screen that owns the playlist.
		if (playlist != null && playlist.ownerClassName != null)
		{
			Intent screenIntent = new Intent().setClassName(this, playlist.ownerClassName);
			screenIntent.putExtra("fromNotification", true);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, pendingIntentFlags()));
		}

		if (state == PlaybackState.Paused)
		{
			stopForeground(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
		}
		else
		{
			startForeground(NOTIFICATION_ID, builder.build());
		}
	}

	private PendingIntent commandIntent(String action)
	{
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), pendingIntentFlags());
	}

	private static int pendingIntentFlags()
	{
		return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}
}
