package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio114334 (like the other screens with <Screen>$15 to $18 helpers, unlike Radio114309) gets a
 * stream's status through its Radio114334$15 callback, which remembers a stream whose server gave
 * no status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio114334TrackInfoTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String trackInfo(Radio114334 screen, Device device) throws Exception
	{
		// Robolectric's showDialog prepares a dialog only when it creates it.
		screen.removeDialog(2);
		ContextMenu menu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		device.run();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		return ((TextView) info.findViewById(R.id.title_text)).getText() + (info.findViewById(R.id.shoutcast_text).isShown() ? " | " + ((TextView) info.findViewById(R.id.shoutcast_text)).getText() : "");
	}

	@Test
	public void showsTheStreamsStatusThroughItsHelperAndRemembersAServerWithoutOne() throws Exception
	{
		Device device = new Device(Device.STATIONS);
		try
		{
			Radio114334 screen = (Radio114334) device.openFromHome(1).get();
			String shown = trackInfo(screen, device);
			assertTrue(shown, shown.contains("Sample Artist - Sample Song, Live | The station is on the air."));

			// The streams' server answers with a page that is not a status page.
			Files.write(new File(folder.newFolder("Radio114309"), "7.html").toPath(), "<html><body>Welcome</body></html>".getBytes("UTF-8"));
			device.serve(folder.getRoot());
			assertEquals("Radio114334", trackInfo(screen, device));
			device.serve(Device.STATIONS);
			assertEquals("Radio114334", trackInfo(screen, device));
		}
		finally
		{
			device.stop();
		}
	}
}
