package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio114394 to Shoutcastradio_1580737294, each opened from the home and used as a new user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens12Test
{
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { "Radio114394" }, { "Radio114400" }, { "Radio114410" }, { "Radio114412" },
			{ "Shoutcastradio_1580736672_e0a54a6668" }, { "Shoutcastradio_1580736751_04787d6533" },
			{ "Shoutcastradio_1580736854_38f44051f9" }, { "Shoutcastradio_1580737294_46b9e5d685" } });
	}

	private final String name;
	private Device device;
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private int position;

	public Screens12Test(String name)
	{
		this.name = name;
	}

	@Before
	public void openFromTheHome() throws Exception
	{
		device = new Device(Device.STATIONS);
		// A phone with its storage mounted, where the app may write to it
		shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataSource track = DataSource.toDataSource("http://localhost:8431/Radio114309/track1.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");

		String title = device.app.getString(device.app.getResources().getIdentifier(name + "_activity_title", "string", device.app.getPackageName()));
		ListView home = Device.homeList(Robolectric.buildActivity(HomeActivity.class).setup().get());
		while (!title.equals(home.getItemAtPosition(position)))
			position++;
		open();
		assertEquals(name, screen.getClass().getSimpleName());
	}

	private void open() throws Exception
	{
		controller = device.openFromHome(position);
		screen = controller.get();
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
		AudioService audio = device.audio.get();
		return audio.getCurrentItem().uri.replaceFirst(".*/", "") + " " + audio.getPlaybackState();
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
			if (screen.getString(title).contentEquals(menu.getItem(i).getTitle()))
			{
				screen.onContextItemSelected(menu.getItem(i));
				device.run();
				return;
			}
		throw new AssertionError("no " + screen.getString(title));
	}

	@Test
	public void listsItsStationPlaysItsControlsWorkAndItsModesAreKept() throws Exception
	{
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(name + " Live stream", text(row(1), R.id.row_title) + " " + text(row(1), R.id.row_description));
		assertEquals("stream1.wav Playing", playing());
		click(row(1));
		assertEquals("stream2.wav Playing", playing());
		assertEquals(" Playing", text(row(0), R.id.row_state) + " " + text(row(1), R.id.row_state));
		shadowMainLooper().idleFor(Duration.ofMillis(2000));
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		click(screen.findViewById(R.id.pause));
		assertEquals("stream2.wav Paused", playing());
		click(screen.findViewById(R.id.play));
		assertEquals("stream2.wav Playing", playing());
		click(screen.findViewById(R.id.prev));
		assertEquals("stream1.wav Playing", playing());
		click(screen.findViewById(R.id.next));
		assertEquals("stream2.wav Playing", playing());
		click(screen.findViewById(R.id.stop));
		assertEquals("stream2.wav Stopped", playing());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		open();
		assertEquals("SHUFFLE ALL_TRACKS", device.audio.get().getPlaylist().shuffleMode + " " + device.audio.get().getPlaylist().repeatMode);
	}

	@Test
	public void itsContextMenuShowsTrackInfoSetsARingtoneAndShares() throws Exception
	{
		contextMenu(0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Sample Artist - Sample Song, Live"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		// Robolectric's showDialog prepares a dialog only when it creates it.
		screen.removeDialog(2);
		contextMenu(2, R.string.audio_context_menu_track_info);
		info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(name + " Track The Artist", text(info, R.id.title_text) + " " + text(info, R.id.artist_text));

		// Every screen keeps its sound items off (as Radio114309 does) and nothing turns them on: on here.
		for (Field offer : screen.getClass().getDeclaredFields())
			if (offer.getType() == boolean.class && offer.getName().toLowerCase().contains("ringtone"))
			{
				offer.setAccessible(true);
				offer.setBoolean(screen, true);
			}
		Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		shadowOf(device.app.getContentResolver()).registerOutputStream(stored, new ByteArrayOutputStream());
		contextMenu(2, R.string.audio_context_menu_ringtone);
		assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));

		contextMenu(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Radio114309/track1.wav"));
	}
}
