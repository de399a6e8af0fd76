/*
 * Runs once for each screen that the home's start array names. The test reads that array from
 * arrays_start.xml and finds the home row whose text is that screen's title. It opens the screen
 * through Device.openFromHome, then works its play controls, context menu and options menu.
 * Because Device outlives the screen, the test can close the screen, reopen it from the home and
 * check that the shuffle and repeat modes it set are still there. A new Device is made before each
 * run and stopped after it, so no run sees another's playback.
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Every station the home lists, used from the home as Radio114309Test uses its screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws Exception
	{
		// The home's own list: each entry is @string/<Screen>_activity_title.
		String home = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays_start.xml")), StandardCharsets.UTF_8);
		// Each match is one parameter set: "@string/Foo_activity_title" gives "Foo". Because of
		// name = "{0}", that name also labels the run.
		Matcher entry = Pattern.compile("@string/(\\w+)_activity_title").matcher(home);
		List<Object[]> screens = new ArrayList<>();
		while (entry.find())
			screens.add(new Object[] { entry.group(1) });
		return screens;
	}

	/**
	 * Must equal the simple name of the screen's activity class, because open() asserts this. So a
	 * title string's prefix has to match its class name.
	 */
	private final String name;
	private Device device;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public StationScreensTest(String name)
	{
		this.name = name;
	}

	@Before
	public void startDevice() throws Exception
	{
		device = new Device(Device.STATIONS);
	}

	@After
	public void stopDevice()
	{
		device.stop();
	}

	private void open() throws Exception
	{
		// A separate HomeActivity is set up only to read its list and find the row's position. The
		// screen itself is opened through device.
		ListView home = Device.homeList(Robolectric.buildActivity(HomeActivity.class).setup().get());
		int position = 0;
		// The loop has no end bound. It stops only because the title belongs to the same array the
		// parameters came from.
		while (!home.getItemAtPosition(position).equals(home.getContext().getString(home.getResources().getIdentifier(name + "_activity_title", "string", home.getContext().getPackageName()))))
			position++;
		controller = device.openFromHome(position);
		screen = controller.get();
		assertEquals(name, screen.getClass().getSimpleName());
	}

	private View row(int index)
	{
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
		// that are on screen (0 to 2 here) can be used.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String playing()
	{
		// Gives, for example, "stream2.wav pause". The station URL prefix is cut from the current
		// item's uri, and the word is "pause" while the pause button shows, which means audio is
		// playing.
		return device.audio.get().getCurrentItem().uri.replace("http://localhost:8431/" + name + "/", "") + (screen.findViewById(R.id.pause).isShown() ? " pause" : " play");
	}

	private void click(View view) throws Exception
	{
		view.performClick();
		// Running device after every click lets the work a click queues finish before the asserts
		// read its results.
		device.run();
	}

	/** Whether the time shows after each of the next two half-second ticks. */
	private String timeAtTwoTicks()
	{
		String shown = "";
		for (int tick = 0; tick < 2; tick++)
		{
			// Each call moves the main looper's clock 500 ms. The current time blinks while paused
			// and stays shown while playing, which the two ticks expose.
			shadowMainLooper().idleFor(Duration.ofMillis(500));
			shown += screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? " shown" : " hidden";
		}
		return shown.trim();
	}

	private void contextMenu(int row, int position) throws Exception
	{
		// The row fills the menu the same way a long press would. The item at the given position
		// then goes straight to the activity's handler.
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(row).createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(position));
		device.run();
	}

	@Test
	public void listsItsStationPlaysItsControlsMenuAndContextMenuWork() throws Exception
	{
		// The retriever shadow answers by data source, so this URL must match the one the screen
		// reads for track1. Row 2's info dialog shows these values later.
		DataSource file = DataSource.toDataSource("http://localhost:8431/" + name + "/track1.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		assertEquals(name + " Live stream", text(row(1), R.id.row_title) + " " + text(row(1), R.id.row_description));
		// Opening the screen starts stream1 right away, and row 0 is marked as playing.
		assertEquals("stream1.wav pause", playing());
		assertEquals("Playing", text(row(0), R.id.row_state));

		click(row(1));
		assertEquals("stream2.wav pause", playing());
		click(screen.findViewById(R.id.pause));
		assertEquals("stream2.wav play", playing());
		String paused = timeAtTwoTicks();
		// The blink phase at the moment of pausing is not fixed, so either order passes.
		assertTrue(paused, paused.equals("shown hidden") || paused.equals("hidden shown"));
		click(screen.findViewById(R.id.play));
		assertEquals("shown shown", timeAtTwoTicks());
		click(screen.findViewById(R.id.prev));
		assertEquals("stream1.wav pause", playing());
		click(screen.findViewById(R.id.next));
		assertEquals("stream2.wav pause", playing());
		click(screen.findViewById(R.id.stop));
		assertEquals("stream2.wav play", playing());

		// Item 0 on row 0 opens the stream's info dialog. Its song title and listener counts come
		// from the status page that Device serves for the station.
		contextMenu(0, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Sample Artist - Sample Song, Live"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		// Removing the cached dialog with id 2 makes the next showDialog build a new one, so the
		// second info dialog is not a reused one.
		screen.removeDialog(2);
		contextMenu(2, 0);
		info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(name + " Track The Artist 1999", text(info, R.id.title_text) + " " + text(info, R.id.artist_text) + " " + text(info, R.id.year_text));
		// Item 1 on row 0 starts a share intent whose text is built from the screen's name and
		// stream1's URL.
		contextMenu(0, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to " + name + " http://localhost:8431/" + name + "/stream1.wav", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Takes the screen through its whole shutdown before it is reopened. Only state held
		// outside the activity can carry over.
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.get().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.get().getPlaylist().repeatMode);
	}
}
