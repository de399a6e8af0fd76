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
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Screens 114363 to 114392, each opened from the home and used as Radio114309Test uses its screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens114363To114392Test
{
	private static final String STATION = "http://localhost:8431/Radio114309/";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		List<Object[]> screens = new ArrayList<>();
		for (String number : "114363 114371 114374 114375 114376 114380 114381 114383 114392".split(" "))
			screens.add(new Object[] { "Radio" + number });
		return screens;
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final String name;
	private Device device;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public Screens114363To114392Test(String name)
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
		ListView home = Device.homeList(Robolectric.buildActivity(HomeActivity.class).setup().get());
		String title = home.getContext().getString(home.getResources().getIdentifier(name + "_activity_title", "string", home.getContext().getPackageName()));
		int position = 0;
		while (!title.equals(home.getItemAtPosition(position)))
			position++;
		controller = device.openFromHome(position);
		screen = controller.get();
	}

	private View row(int index)
	{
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
		return (screen.findViewById(R.id.play).isShown() ? "play" : "") + (screen.findViewById(R.id.pause).isShown() ? "pause" : "");
	}

	private String playing()
	{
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

	private void contextMenu(int row, int position) throws Exception
	{
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(row).createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(position));
		device.run();
	}

	@Test
	public void listsItsStreamsPlaysATapAndItsControlsAndMenusWork() throws Exception
	{
		DataSource file = DataSource.toDataSource(STATION + "track1.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		device.cache.get().switchCurrentFile("audio_cache.dat");
		device.cache.get().downloadFile(STATION + "stream2.wav");
		device.run();

		open();
		assertTrue(device.commands.contains("com.mivorio.dev516441.app488490." + name + ".PlaylistManager.action.EXPAND"));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(name + " Live stream", text(row(1), R.id.row_title) + " " + text(row(1), R.id.row_description));
		assertEquals("stream1.wav", playing());
		assertEquals("Playing", text(row(0), R.id.row_state));
		assertEquals("In cache", text(row(1), R.id.row_state));

		click(row(1));
		assertEquals("stream2.wav", playing());
		assertEquals(name, text(R.id.track_title));
		assertEquals("pause", shown());
		assertEquals(" Playing", text(row(0), R.id.row_state) + " " + text(row(1), R.id.row_state));

		click(screen.findViewById(R.id.pause));
		assertEquals("play", shown());
		assertEquals("Paused", text(row(1), R.id.row_state));
		click(screen.findViewById(R.id.play));
		assertEquals("pause", shown());

		shadowMainLooper().idleFor(Duration.ofMillis(2000));
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:02", text(R.id.time_current));

		click(screen.findViewById(R.id.prev));
		assertEquals("stream1.wav", playing());
		click(screen.findViewById(R.id.next));
		assertEquals("stream2.wav", playing());

		click(screen.findViewById(R.id.stop));
		assertEquals("play", shown());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));

		// Track info, then share
		contextMenu(0, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Sample Artist - Sample Song, Live"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		// A server that answers with a page that is not a status page: the playlist's data alone,
		// and that stream's status is not asked for again.
		Files.write(new File(folder.newFolder("Radio114309"), "7.html").toPath(), "<html><body>Welcome</body></html>".getBytes("UTF-8"));
		device.serve(folder.getRoot());
		screen.removeDialog(2);
		contextMenu(1, 0);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		device.serve(Device.STATIONS);
		screen.removeDialog(2);
		contextMenu(1, 0);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		// A file's tags
		screen.removeDialog(2);
		contextMenu(2, 0);
		info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(name + " Track", text(info, R.id.title_text));
		assertEquals("The Artist 1999", text(info, R.id.artist_text) + " " + text(info, R.id.year_text));
		contextMenu(0, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + name + " " + STATION + "stream1.wav", share.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.get().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.get().getPlaylist().repeatMode);
		menu(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
