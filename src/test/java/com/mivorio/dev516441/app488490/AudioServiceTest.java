/*
 * Drives AudioService under Robolectric through the same start commands the screens send. Its
 * playlists hold LIVE_STREAM items whose URLs the shadow MediaPlayer answers from registered media
 * info rather than fetching them. startAndBind records every broadcast of interest and obtains the
 * service as a bound client would, and command sends one intent and idles the main looper so
 * preparation and playback callbacks run. Tests then check playlist indexes, now-playing text and
 * the sequence of state names that states() returns.
 */
package com.mivorio.dev516441.app488490;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Never fetched: every URL under it is answered by ShadowMediaPlayer's registered media info.
	 */
	private static final String STATION = "http://localhost:" + StationServer.DEFAULT_PORT + "/Radio114309/";
	/**
	 * The length of every registered track; endTrack advances the clock by exactly this much, so
	 * each track completes.
	 */
	private static final int TRACK_MS = 5000;

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void startAndBind()
	{
		// Collects the five service actions in arrival order, for sent and states to sort.
		IntentFilter filter = new IntentFilter(AudioService.BCAST_STATE_CHANGED);
		filter.addAction(AudioService.BCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);

		// As a screen's onStart does: bind with the START intent, then take the service from the binder.
		Intent startIntent = new Intent(AudioService.ACTION_START, null, context, AudioService.class);
		// The tests only check that this value comes back in state broadcasts.
		startIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
		controller = Robolectric.buildService(AudioService.class, startIntent).create();
		// The binder holds the service in serviceRef, and the tests call it directly from here on.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(startIntent)).serviceRef.get();
	}

	private Playlist stationPlaylist(int count)
	{
		List<AudioItem> items = new ArrayList<>();
		for (int i = 1; i <= count; i++)
		{
			String uri = STATION + "stream" + i + ".wav";
			// Duration TRACK_MS and no preparation delay, so prepare completes as soon as the
			// looper idles.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
			items.add(new AudioItem(uri, "Stream " + i, "", AudioItem.TrackType.LIVE_STREAM));
		}
		Playlist playlist = new Playlist("Radio114309/radio_playlist_0", "Radio114309", items);
		// The notification's screen intent targets this class, as
		// notificationControlsTheServiceAndReturnsToTheScreen asserts.
		playlist.ownerClassName = "com.mivorio.dev516441.app488490.Radio114309";
		return playlist;
	}

	/** Sends a command as the screens' startService does, and lets the player run. */
	private void command(String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index sends no EXTRA_TRACK_INDEX at all.
		if (trackIndex >= 0)
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
		// Runs what the command posted, so prepare and start are done before this method returns.
		shadowMainLooper().idle();
	}

	/** The broadcasts of one action since the last call, then forgets them all. */
	private List<Intent> sent(String action)
	{
		List<Intent> result = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// Filters without clearing: matches collect across calls until states() clears the
			// list.
			if (action.equals(intent.getAction()))
				result.add(intent);
		}
		return result;
	}

	private List<String> states()
	{
		List<String> states = new ArrayList<>();
		for (Intent intent : sent(AudioService.BCAST_STATE_CHANGED))
			states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
		// Clears every action, not only state changes, so each test step starts from an empty
		// list.
		broadcasts.clear();
		return states;
	}

	private void endTrack()
	{
		shadowMainLooper().idleFor(Duration.ofMillis(TRACK_MS));
	}

	@Test
	public void playsTheChosenTrack()
	{
		Playlist playlist = stationPlaylist(3);
		service.setPlaylist(playlist);
		command(AudioService.ACTION_PLAY, 1);

		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Stream 2", service.getNowPlayingText());
		assertEquals(1, sent(AudioService.BCAST_TRACK_CHANGED).size());
		assertEquals("Stream 2", sent(AudioService.BCAST_NOW_PLAYING_TEXT_CHANGED).get(0).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertEquals(3, sent(AudioService.BCAST_STATE_CHANGED).get(0).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		assertEquals(Arrays.asList("Preparing", "Playing"), states());

		// After two seconds of playback the last position broadcast carries 2, so positions are
		// counted in whole seconds.
		shadowMainLooper().idleFor(Duration.ofMillis(2000));
		List<Intent> positions = sent(AudioService.BCAST_POSITION_CHANGED);
		assertEquals(2, positions.get(positions.size() - 1).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
	}

	@Test
	public void pausesAndResumes()
	{
		service.setPlaylist(stationPlaylist(3));
		command(AudioService.ACTION_PLAY, 0);
		// Discards the Preparing and Playing of the start.
		states();

		command(AudioService.ACTION_PAUSE, -1);
		assertEquals(Arrays.asList("Paused"), states());

		// The screen's play button sends the current index: the paused track resumes.
		command(AudioService.ACTION_PLAY, 0);
		assertEquals(Arrays.asList("Playing"), states());
	}

	@Test
	public void stops()
	{
		service.setPlaylist(stationPlaylist(3));
		command(AudioService.ACTION_PLAY, 0);
		states();

		command(AudioService.ACTION_STOP, -1);
		assertEquals(Arrays.asList("Stopped"), states());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void goesToNextAndPrevious()
	{
		Playlist playlist = stationPlaylist(3);
		service.setPlaylist(playlist);
		command(AudioService.ACTION_PLAY, 0);
		states();

		command(AudioService.ACTION_NEXT, -1);
		// states() above cleared the list, so each move adds exactly one track change.
		assertEquals(1, sent(AudioService.BCAST_TRACK_CHANGED).size());
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Stream 2", service.getNowPlayingText());

		command(AudioService.ACTION_PREVIOUS, -1);
		assertEquals(1, sent(AudioService.BCAST_TRACK_CHANGED).size());
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void advancesAtTrackEndPerRepeatMode()
	{
		Playlist playlist = stationPlaylist(3);
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(AudioService.ACTION_PLAY, 2);
		// From the last index, ALL_TRACKS wraps to index 0 and keeps playing.
		endTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 0 instead of advancing.
		endTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, the end of the last track stops playback, and only Stopped is reported.
		command(AudioService.ACTION_PLAY, 2);
		states();
		endTrack();
		assertEquals(Arrays.asList("Stopped"), states());
	}

	@Test
	public void advancesAtTrackEndInShuffledOrder()
	{
		Playlist playlist = stationPlaylist(12);
		// The modes are set on the playlist before setPlaylist, so the service starts with them.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		command(AudioService.ACTION_PLAY, 0);

		List<Integer> played = new ArrayList<>();
		for (int i = 0; i < 12; i++)
		{
			played.add(playlist.getCurrentIndex());
			endTrack();
		}
		// Twelve track ends cover all twelve indexes once each, in an order other than 0 to 11.
		assertEquals(12, new HashSet<>(played).size());
		assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), played);
	}

	@Test
	public void notificationControlsTheServiceAndReturnsToTheScreen()
	{
		service.setPlaylist(stationPlaylist(3));
		command(AudioService.ACTION_PLAY, 0);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The content intent reopens the owner screen with fromNotification set.
		Intent screenIntent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.mivorio.dev516441.app488490.Radio114309", screenIntent.getComponent().getClassName());
		assertTrue(screenIntent.getBooleanExtra("fromNotification", false));
		// While a track plays, the notification's second action sends ACTION_PAUSE.
		assertEquals(AudioService.ACTION_PAUSE, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
	}

	@Test
	public void reloadsItsPlaylistBeforePlayingADownloadedTrack()
	{
		Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.action.LOAD")
				.setClassName(context, "com.mivorio.dev516441.app488490.Radio114309_PlaylistManager");
		Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
		playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio114309/radio_playlist_0");
		playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, loadIntent, PendingIntent.FLAG_IMMUTABLE));
		// No playlist was set, so before playing, the service starts the load intent it was given;
		// the next line asserts this.
		controller.withIntent(playIntent).startCommand(0, 1);
		assertEquals(loadIntent.getAction(), shadowOf(context).getNextStartedService().getAction());

		// Hands the playlist to the waiting service; after idling, the requested index 1 plays as
		// Stream 2.
		AudioService.onPlaylistLoaded(stationPlaylist(3));
		shadowMainLooper().idle();
		assertEquals("Stream 2", service.getNowPlayingText());
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
	}

	@Test
	public void reportsAStreamThatCannotBePlayed()
	{
		Playlist playlist = stationPlaylist(3);
		// setDataSource of the first URI now throws, so play reports the unable-to-play message
		// and stops.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("unreachable"));
		service.setPlaylist(playlist);
		command(AudioService.ACTION_PLAY, 0);

		assertEquals(context.getString(R.string.playback_error_unable_to_play), sent(AudioService.BCAST_ERROR).get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertEquals(Arrays.asList("Stopped"), states());
	}
}
