/*
 * Drives Radio114309_PlaylistManager's job handling directly and checks two results for each
 * outcome: the status written to shared preferences and the last local broadcast. The outcomes are
 * expanding through a local StationServer, saving, loading a fresh or stale file, a missing or
 * unreadable file, and cancelling. The current playlist is set and read through the manager's
 * static setCurrentPlaylist and getCurrentPlaylist, so a test sets it before any job that needs
 * one. The receiver registered in setUp keeps only the most recent broadcast intent.
 */
package com.mivorio.dev516441.app488490;

import static com.mivorio.dev516441.app488490.Radio114309_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio114309PlaylistManagerTest
{
	/**
	 * Save, load and expand-with-save all use this name, so they share one file in the app's files
	 * folder.
	 */
	private static final String FILE = "Radio114309_playlist.json";
	@Rule
	public TemporaryFolder emptyFolder = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private Radio114309_PlaylistManager manager;
	private Intent lastBroadcast;
	private StationServer server;

	@Before
	public void setUp()
	{
		manager = Robolectric.setupService(Radio114309_PlaylistManager.class);
		IntentFilter filter = new IntentFilter(BCAST_PLAYLIST_LOADED);
		filter.addAction(BCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(BCAST_PLAYLIST_EXPANDED);
		filter.addAction(BCAST_PLAYLIST_SAVED);
		filter.addAction(BCAST_ERROR);
		// An intent matches a filter only if the filter holds every category the intent carries,
		// so CATEGORY_DEFAULT is added alongside the actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				lastBroadcast = intent;
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Only tests that expanded started a server.
		if (server != null)
			server.stop();
	}

	private void run(Intent intent)
	{
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper. Without idling, the manager's
		// broadcasts would not yet have reached lastBroadcast when the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status()
	{
		return (app.getSharedPreferences(PREFS_FILE, 0).getString(PREF_STATUS, null));
	}

	private void expand(File stationFolder) throws Exception
	{
		// The server serves stationFolder on port 8431, the host and port that the expected stream
		// uris contain.
		server = new StationServer(stationFolder, 8431);
		server.start();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Radio114309/radio_playlist_0";
		// A current playlist must exist before ACTION_EXPAND runs. It is built with this path as
		// its id, and the first test checks that the id is kept.
		setCurrentPlaylist(expander.build());
		// The four resource arrays supply parallel files, titles, descriptions and types.
		// EXTRA_SAVE_AFTER_EXPANDING makes a successful expansion also write FILE, which leaves
		// the status at SAVED.
		run(new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Radio114309_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio114309_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio114309_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio114309_track_types)
				.putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	/**
	 * maxAge is the greatest age in milliseconds that the load job accepts as fresh. 86400000 is
	 * one day; 10 makes a file saved 20 ms earlier stale.
	 */
	private Intent load(long maxAge)
	{
		return (new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge));
	}

	@Test
	public void expandsTheStationsPlaylistFileThroughTheStationServerAndSavesIt() throws Exception
	{
		assertTrue(Playlist.isExpandable(app, R.array.Radio114309_track_types, R.array.Radio114309_track_files));
		expand(new File("stubs/station-server/stations"));

		assertEquals("SAVED", status());
		Playlist playlist = getCurrentPlaylist();
		assertEquals("Radio114309/radio_playlist_0", playlist.id);
		assertEquals(3, playlist.size());
		// Track 1's file entry resolves against the running server, giving a localhost:8431 uri.
		assertEquals("http://localhost:8431/Radio114309/stream2.wav", playlist.getUri(1));
		assertTrue(playlist.getItem(0).type.isLiveStream());
		assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
		assertTrue(new File(app.getFilesDir(), FILE).isFile());
	}

	@Test
	public void aPlayCommandWaitingForThePlaylistPlaysTheExpandedOne() throws Exception
	{
		// Every media source reports a 5000 ms duration with no preparation delay, so AudioService
		// can prepare tracks without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		AudioService audio = Robolectric.setupService(AudioService.class);
		// The play request names a playlist id and track index that are not loaded yet. It also
		// carries a PendingIntent that starts a load job, so AudioService has to wait for that
		// playlist.
		Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio114309/radio_playlist_0")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load(0L).setClass(app, Radio114309_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
		audio.onStartCommand(play, 0, 1);

		// Expanding publishes the playlist with the awaited id. AudioService then plays index 1,
		// whose uri ends in stream2.wav.
		expand(new File("stubs/station-server/stations"));

		assertEquals("http://localhost:8431/Radio114309/stream2.wav", audio.getCurrentItem().uri);
		audio.onDestroy();
	}

	@Test
	public void aPlaylistFileTheServerLacksEndsAsErrorExpanding() throws Exception
	{
		expand(emptyFolder.getRoot());

		assertEquals("ERROR_EXPANDING", status());
		assertEquals(BCAST_ERROR, lastBroadcast.getAction());
	}

	@Test
	public void aSavedPlaylistLoadsBackFresh()
	{
		// A one-track live playlist is saved, and then the current playlist is cleared so that the
		// load must rebuild it from FILE.
		Playlist playlist = new Playlist.PlaylistExpander("Radio114309/radio_playlist_0", "Radio114309").expand(
				new String[] {"http://localhost:8431/Radio114309/stream1.wav"}, new String[] {"One"},
				new String[] {"Live"}, new String[] {"LIVE_STREAM"}).build();
		setCurrentPlaylist(playlist);
		run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE));
		setCurrentPlaylist(null);

		// A one-day max age keeps the file that was just written fresh.
		run(load(86400000L));

		assertEquals("FRESH", status());
		assertEquals(BCAST_PLAYLIST_LOADED, lastBroadcast.getAction());
		Playlist loaded = getCurrentPlaylist();
		assertTrue(loaded.isSamePlaylist(playlist));
		assertTrue(loaded.getItem(0).isSameAs(playlist.getItem(0)));
		assertEquals("One", loaded.getItem(0).title);
	}

	@Test
	public void aMissingOrStaleFileIsNotLoaded() throws Exception
	{
		// Nothing has been saved yet, so NOT_FOUND appears both in preferences and in the
		// broadcast's EXTRA_STATUS.
		run(load(86400000L));
		assertEquals("NOT_FOUND", status());
		assertEquals(BCAST_PLAYLIST_NOT_LOADED, lastBroadcast.getAction());
		assertEquals("NOT_FOUND", lastBroadcast.getStringExtra(EXTRA_STATUS));

		setCurrentPlaylist(new Playlist.PlaylistExpander("Radio114309/radio_playlist_0", "Radio114309").build());
		run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE));
		// Sleeping 20 ms makes the saved file older than the 10 ms max age passed next.
		Thread.sleep(20);
		run(load(10L));
		assertEquals("STALE", status());
		assertEquals("STALE", lastBroadcast.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void anUnreadableSavedFileEndsAsErrorLoading() throws Exception
	{
		// The file exists but does not hold a saved playlist, so the load finds it and fails to
		// read it.
		try (FileOutputStream out = app.openFileOutput(FILE, 0))
		{
			out.write("not a playlist".getBytes());
		}

		run(load(86400000L));

		assertEquals("ERROR_LOADING", status());
		assertEquals("ERROR_LOADING", lastBroadcast.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void aCancelEndsQueuedJobsAsCancelled()
	{
		// ACTION_CANCEL goes through onStartCommand, not onHandleIntent. From then on, both the
		// load job and the expand job handled next end with CANCELLED_ statuses.
		manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

		run(load(0L));
		assertEquals("CANCELLED_LOADING", status());
		setCurrentPlaylist(new Playlist.PlaylistExpander("Radio114309/radio_playlist_0", "Radio114309").build());
		// This expand intent carries no extras and still ends as CANCELLED_EXPANDING with a
		// BCAST_ERROR broadcast.
		run(new Intent(ACTION_EXPAND));
		assertEquals("CANCELLED_EXPANDING", status());
		assertEquals(BCAST_ERROR, lastBroadcast.getAction());
	}
}
