package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each of these screens, opened from the home as a new user would, lists its station's streams and
 * plays, pauses, stops, moves on and back, shows a stream's track info and shares it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio114312To114388Test
{
	private static final String STREAMS = "http://localhost:8431/Radio114309/";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { {"Radio 114312"}, {"Radio 114323"}, {"Radio 114324"}, {"Radio 114327"},
				{"Radio 114331"}, {"Radio 114336"}, {"Radio 114373"}, {"Radio 114388"} });
	}

	private final String title;
	private Device device;
	private Activity screen;

	public Radio114312To114388Test(String title)
	{
		this.title = title;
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

	private View row(int index)
	{
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String playing()
	{
		return device.audio.get().getCurrentItem().uri.replace(STREAMS, "") + " " + device.audio.get().getPlaybackState();
	}

	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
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
	public void listsPlaysAndShowsAndSharesItsStreams() throws Exception
	{
		ListView home = Device.homeList(Robolectric.buildActivity(HomeActivity.class).setup().get());
		int position = 0;
		while (!title.equals(home.getItemAtPosition(position)))
			position++;
		screen = device.openFromHome(position).get();
		String station = title.replace(" ", "");

		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(station + " Live stream", text(row(1), R.id.row_title) + " " + text(row(1), R.id.row_description));
		assertEquals("stream1.wav Playing", playing());
		assertEquals("Playing", text(row(0), R.id.row_state));

		row(1).performClick();
		device.run();
		assertEquals("stream2.wav Playing", playing());
		click(R.id.pause);
		assertEquals("stream2.wav Paused", playing());
		assertEquals("Paused", text(row(1), R.id.row_state));
		click(R.id.play);
		click(R.id.prev);
		assertEquals("stream1.wav Playing", playing());
		click(R.id.next);
		assertEquals("stream2.wav Playing", playing());
		click(R.id.stop);
		assertEquals("stream2.wav Stopped", playing());
		assertTrue(screen.findViewById(R.id.play).isShown());

		contextMenu(0, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Sample Artist - Sample Song, Live"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

		contextMenu(0, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to " + station + " " + STREAMS + "stream1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
