package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9's screens, each used from the home as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class Screens9Test
{
	// The stations' playlist files list Radio114309's sample streams.
	private static final String STREAMS = "http://localhost:8431/Radio114309/";

	private Device device;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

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

	@Test
	public void radio114311() throws Exception
	{
		use("Radio114311");
	}

	@Test
	public void radio114316() throws Exception
	{
		use("Radio114316");
	}

	@Test
	public void radio114317() throws Exception
	{
		use("Radio114317");
	}

	@Test
	public void radio114319() throws Exception
	{
		use("Radio114319");
	}

	@Test
	public void radio114321() throws Exception
	{
		use("Radio114321");
	}

	@Test
	public void radio114325() throws Exception
	{
		use("Radio114325");
	}

	@Test
	public void radio114326() throws Exception
	{
		use("Radio114326");
	}

	@Test
	public void radio114330() throws Exception
	{
		use("Radio114330");
	}

	@Test
	public void radio114333() throws Exception
	{
		use("Radio114333");
	}

	/**
	 * Opens the screen from the home; plays, pauses, moves on and back, stops; keeps the shuffle and
	 * repeat chosen across a restart; and shows a track's info and shares it from its context menu.
	 */
	private void use(String name) throws Exception
	{
		open(name);
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		click(row(1));
		assertEquals("stream2.wav", playing());
		assertEquals("pause", shown());
		assertEquals("Playing", text(row(1), R.id.row_state));
		click(screen.findViewById(R.id.pause));
		assertEquals("play", shown());
		assertEquals("Paused", text(row(1), R.id.row_state));
		click(screen.findViewById(R.id.play));
		assertEquals("pause", shown());
		shadowMainLooper().idleFor(Duration.ofMillis(2000));
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		click(screen.findViewById(R.id.prev));
		assertEquals("stream1.wav", playing());
		click(screen.findViewById(R.id.next));
		assertEquals("stream2.wav", playing());
		click(screen.findViewById(R.id.stop));
		assertEquals("play", shown());
		assertTrue(device.audio.get().isStopped());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		open(name);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.get().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.get().getPlaylist().repeatMode);

		contextMenu(0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Sample Artist - Sample Song, Live"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

		contextMenu(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STREAMS + "stream1.wav"));
	}

	private void open(String name) throws Exception
	{
		ListView home = Device.homeList(Robolectric.buildActivity(HomeActivity.class).setup().get());
		int position = 0;
		while (!home.getItemAtPosition(position).equals(name.replace("Radio", "Radio ")))
			position++;
		controller = device.openFromHome(position);
		screen = controller.get();
		assertEquals(name, screen.getClass().getSimpleName());
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private View row(int index)
	{
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private String shown()
	{
		return (screen.findViewById(R.id.play).isShown() ? "play" : "") + (screen.findViewById(R.id.pause).isShown() ? "pause" : "");
	}

	private String playing()
	{
		return device.audio.get().getCurrentItem().uri.replace(STREAMS, "");
	}

	private void click(View view) throws Exception
	{
		view.performClick();
		device.run();
	}

	/** Opens the row's context menu, as a long press does, and chooses its item with that title. */
	private void contextMenu(int row, int title) throws Exception
	{
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(screen.getString(title)))
			{
				screen.onContextItemSelected(item);
				device.run();
				return;
			}
		}
		throw new AssertionError(screen.getString(title) + " is not in the context menu of " + screen);
	}
}
