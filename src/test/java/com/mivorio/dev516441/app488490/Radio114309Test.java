/*
 * Robolectric tests that drive the Radio114309 screen through a Device helper, which each test
 * builds before it runs and stops after. Each test opens the screen from the home screen. It then
 * acts on the screen through click, menu and contextMenu, and each of these ends with
 * device.run(), so the assertions that follow see the state after that run. The checks read the
 * rows, buttons and texts on the screen, the commands recorded in device.commands, and the
 * AudioService's current item and playlist reached through device.audio.
 */
package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio114309Test
{
	/**
	 * Prefix of every stream uri; playing() strips it so assertions compare bare file names such
	 * as stream1.wav.
	 */
	private static final String STATION = "http://localhost:8431/Radio114309/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Device device;
	private ActivityController<? extends Activity> controller;
	private Radio114309 screen;

	@Before
	public void startDevice() throws Exception
	{
		// Each test gets its own Device built from Device.STATIONS; stopDevice stops it after the
		// test.
		device = new Device(Device.STATIONS);
	}

	@After
	public void stopDevice()
	{
		device.stop();
	}

	/** Opens the screen from the home, which lists it first. */
	private void open() throws Exception
	{
		controller = device.openFromHome(0);
		screen = (Radio114309) controller.get();
	}

	private View row(int index)
	{
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
		// only reaches rows on screen; the tests use rows 0 to 2.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id)
	{
		return text(screen.getWindow().getDecorView(), id);
	}

	private String shown()
	{
		// Joins the names of the visible buttons into one string: "play", "pause", "playpause"
		// when both show, or "" when neither does.
		return (screen.findViewById(R.id.play).isShown() ? "play" : "") + (screen.findViewById(R.id.pause).isShown() ? "pause" : "");
	}

	private String playing()
	{
		// Throws if no track has started yet, because the service's current item stays null until
		// its first track starts.
		return device.audio.get().getCurrentItem().uri.replace(STATION, "");
	}

	private void click(View view) throws Exception
	{
		view.performClick();
		device.run();
	}

	private void menu(int id) throws Exception
	{
		shadowOf(screen).clickMenuItem(id);
		device.run();
	}

	/** Opens the row's context menu, as a long press does, and chooses the context menu's item at position. */
	private void contextMenu(int row, int position) throws Exception
	{
		// Builds the menu that the row's createContextMenu fills, as a long press would, then
		// passes the chosen item straight to onContextItemSelected.
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(row).createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(position));
		device.run();
	}

	@Test
	public void listsTheStationsStreamsWithTheirCacheStatePlaysATapAndItsControlsWork() throws Exception
	{
		// Another screen has cached the second stream.
		device.cache.get().switchCurrentFile("audio_cache.dat");
		// Caching stream2 before the screen opens is what gives row 1 its "In cache" state below.
		device.cache.get().downloadFile(STATION + "stream2.wav");
		device.run();

		open();
		// device.commands records the commands sent while the screen opens, and EXPAND for this
		// screen's playlist manager is among them.
		assertTrue(device.commands.contains("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.action.EXPAND"));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Radio114309 Live stream", text(row(1), R.id.row_title) + " " + text(row(1), R.id.row_description));
		// A fresh screen plays its first track.
		assertEquals("stream1.wav", playing());
		assertEquals("Playing", text(row(0), R.id.row_state));
		assertEquals("In cache", text(row(1), R.id.row_state));

		click(row(1));
		assertEquals("stream2.wav", playing());
		assertEquals("Radio114309", text(R.id.track_title));
		assertEquals("pause", shown());
		assertEquals(" Playing", text(row(0), R.id.row_state) + " " + text(row(1), R.id.row_state));

		click(screen.findViewById(R.id.pause));
		assertEquals("play", shown());
		assertEquals("Paused", text(row(1), R.id.row_state));
		click(screen.findViewById(R.id.play));
		assertEquals("pause", shown());

		// The service posts a position broadcast every 1000 ms with getCurrentPosition()/1000, so
		// 2000 ms of main-looper time gives 2 seconds: the seekbar shows 2 and the time shows
		// 0:02.
		shadowMainLooper().idleFor(Duration.ofMillis(2000));
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:02", text(R.id.time_current));

		// From index 1, PREVIOUS steps the playlist back to stream1, and NEXT advances manually to
		// stream2, each starting its track from the beginning.
		click(screen.findViewById(R.id.prev));
		assertEquals("stream1.wav", playing());
		click(screen.findViewById(R.id.next));
		assertEquals("stream2.wav", playing());

		click(screen.findViewById(R.id.stop));
		assertEquals("play", shown());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void playWhileAnotherStationPlaysStartsThisStationsFirstStream() throws Exception
	{
		// Opens the station listed second and sends it to the background, so that station's
		// playback is already under way when this screen opens.
		device.openFromHome(1).pause().stop();
		open();
		// Autoplay leaves the other station playing.
		assertEquals("play", shown());

		click(screen.findViewById(R.id.play));
		assertEquals("stream1.wav", playing());
		assertEquals("pause", shown());
	}

	@Test
	public void itsMenuRefreshesKeepsShuffleAndRepeatAcrossARestartAndUpReturnsHome() throws Exception
	{
		open();
		// Clearing the recorded commands makes the next check prove that the refresh itself sent
		// EXPAND.
		device.commands.clear();
		menu(R.id.refresh);
		assertTrue(device.commands.contains("com.mivorio.dev516441.app488490.Radio114309.PlaylistManager.action.EXPAND"));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		// Destroying and reopening the screen shows that shuffle and repeat are kept in the
		// service's playlist, which is read back through device.audio.
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.get().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.get().getPlaylist().repeatMode);

		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		menu(android.R.id.home);
		// Up starts HomeActivity and finishes this screen.
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void itsContextMenuShowsTrackInfoAndShares() throws Exception
	{
		open();
		// Track info
		contextMenu(0, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Sample Artist - Sample Song, Live"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));

		// A server that answers with a page that is not a status page: the playlist's data alone.
		Files.write(new File(folder.newFolder("Radio114309"), "7.html").toPath(), "<html><body>Welcome</body></html>".getBytes("UTF-8"));
		// The device now serves the temporary folder, whose Radio114309/7.html is a plain page
		// rather than a status page, so the dialog can show only the playlist's title and
		// description.
		device.serve(folder.getRoot());
		// Robolectric's showDialog prepares a dialog only when it creates it.
		screen.removeDialog(2);
		contextMenu(1, 0);
		info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Radio114309", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Live stream", text(info, R.id.description_text));
		// That stream's status is not asked for again (LastBad7Html), even once the server has it.
		device.serve(Device.STATIONS);
		screen.removeDialog(2);
		contextMenu(1, 0);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

		// Share
		contextMenu(0, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Radio114309 " + STATION + "stream1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOnAFileShowsItsTags() throws Exception
	{
		// The shadow retriever answers with these tags for this data source: the track's uri with
		// an empty header map.
		DataSource source = DataSource.toDataSource(STATION + "track1.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		contextMenu(2, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Radio114309 Track", text(info, R.id.title_text));
		assertEquals("The Artist The Album 1999", text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
	}
}
