/*
 * Runs SetRingtoneService's job handling against a StationServer on the stub stations folder and
 * Robolectric's content resolver. It checks that a track becomes the default sound of the
 * requested kind, that the track's bytes are written to the inserted media store row, and that the
 * outcome is sent as a local broadcast. A track the server lacks ends with an ERROR broadcast and
 * with nothing inserted or set. A copy that is already in the audio cache is used without fetching
 * from the server.
 */
package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final File STATIONS = new File("stubs/station-server/stations");

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private StationServer server;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the server pick a free port; request() reads it back through getPort so that
		// the track uri points at this server.
		server = new StationServer(STATIONS, 0);
		server.start();

		// The filter the screens register.
		IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Only the text after the last dot is recorded, so
					// "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
					broadcasts.add(intent.getAction().replaceFirst(".*\\.", ""));
				}
			}, filter);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void servedTrackBecomesTheDefaultSoundOfEachKind() throws Exception
	{
		// The service must copy exactly these bytes, the served file itself, into the media store
		// row.
		byte[] track = Files.readAllBytes(new File(STATIONS, "Radio114309/stream1.wav").toPath());
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] kinds = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);

		for (int i = 0; i < types.length; i++)
		{
			// Robolectric's resolver numbers the media store rows it is asked to insert from 1.
			Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
			ByteArrayOutputStream stored = new ByteArrayOutputStream();
			// Registering a stream on the expected row captures whatever the service writes to it.
			resolver.registerOutputStream(row, stored);

			service.onHandleIntent(request("/Radio114309/stream1.wav", types[i]));
			// Idling the main looper lets the local broadcast reach the receiver before the list
			// is read.
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
			assertArrayEquals(track, stored.toByteArray());
			// Insert statements build up across passes, so the i-th statement belongs to this
			// pass, and its values must flag this kind.
			assertTrue(resolver.getInsertStatements().get(i).getContentValues().getAsBoolean(kinds[i]));
		}
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
	}

	@Test
	public void trackThatCannotBeFetchedEndsInError()
	{
		// gone.wav is not in the stations folder, so the fetch fails.
		Robolectric.setupService(SetRingtoneService.class).onHandleIntent(request("/Radio114309/gone.wav", RingtoneManager.TYPE_RINGTONE));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[ERROR]", broadcasts.toString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void cachedTrackIsSetWithoutTheServer() throws Exception
	{
		// The uri is the same missing gone.wav, but a file written at its cache path makes the
		// service use that file instead of the server.
		Intent intent = request("/Radio114309/gone.wav", RingtoneManager.TYPE_ALARM);
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM");
		// AudioCacheMap.EMPTY.generatePath gives the cache file path for a uri; writing there
		// first makes the track look as if it had been downloaded already.
		File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "cached".getBytes());
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), stored);

		Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The cached file is removed so that later tests find no copy.
		cached.delete();

		assertEquals("[RINGTONE_SET]", broadcasts.toString());
		// The row receives the cached bytes, not any server response.
		assertEquals("cached", stored.toString());
	}

	/** The start intent as the screens build it in setAsSound. */
	private Intent request(String path, int type)
	{
		// The title, description and FILE type are fixed, so only the path and the sound type vary
		// between tests.
		AudioItem item = new AudioItem("http://localhost:" + server.getPort() + path, "Stream 1", "", AudioItem.TrackType.FILE);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", "Radio114309");
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
		return intent;
	}
}
