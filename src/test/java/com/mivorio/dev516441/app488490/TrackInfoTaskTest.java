/*
 * Tests the info tasks: StreamInfoTask, AssetInfoTask and UrlInfoTask. Each test runs one task,
 * waits for its background part with get(), then idles the main looper so the callbacks it posted
 * can run. The callbacks write their arguments into calls in order, and all but onError also
 * assert that they run on the main thread. The stream tests serve a temporary folder through
 * StationServer on a free port; the metadata tests feed the retriever shadow beforehand.
 */
package com.mivorio.dev516441.app488490;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	/**
	 * Holds every callback argument in the order it arrived, so tests can check both how many
	 * calls came and in what order.
	 */
	private final List<Object> calls = new ArrayList<>();

	private final MetadataCallback metadataCallback = metadata ->
	{
		// Fails the test if the result is delivered off the main thread.
		assertSame(Looper.getMainLooper(), Looper.myLooper());
		calls.add(metadata);
	};

	private final StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback()
	{
		@Override
		public void onStreamInfo(StreamInfo info)
		{
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			calls.add(info);
		}

		@Override
		public void onError(String url, int code)
		{
			calls.add(url + " " + code);
		}
	};

	@Rule
	public TemporaryFolder stations = new TemporaryFolder();
	private StationServer server;

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop();
	}

	/** Serves a station folder holding the given file, and asks for its stream's status. */
	private String askStatus(String fileName, String text) throws Exception
	{
		// The folder is named station, so the URL path is /station/stream.wav. The server answers
		// 7.html from the folder of the requested file. newFolder fails on a name that exists, so
		// this may run only once per test.
		File station = stations.newFolder("station");
		Files.write(new File(station, fileName).toPath(), text.getBytes("UTF-8"));
		// Port 0 lets the system choose a free port, which getPort then reports for the URL.
		server = new StationServer(stations.getRoot(), 0);
		server.start();
		String url = "http://localhost:" + server.getPort() + "/station/stream.wav";
		StreamInfoTask task = new StreamInfoTask(streamCallback);
		task.execute(url);
		finish(task);
		return url;
	}

	private void finish(TrackInfoTask<?, ?> task) throws Exception
	{
		// get() blocks until the background work ends. idle() then runs whatever the task posted
		// to the main looper, the callbacks included.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusComesFromTheStationsStatusPage() throws Exception
	{
		// The "&" in songTitle tests a round trip: the server writes it as &amp; and the task must
		// decode it back.
		askStatus("status.properties", "currentListeners=12\nstatus=1\npeakListeners=30\nmaxListeners=100\nuniqueListeners=9\nbitrate=128\nsongTitle=Artist & Band - Song, Live\n");

		assertEquals(1, calls.size());
		StreamInfo info = (StreamInfo)calls.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist & Band - Song, Live", info.getSongTitle());
	}

	@Test
	public void anotherPageGivesErrorMinus3ThenEmpty() throws Exception
	{
		// A literal 7.html with no status.properties beside it is sent as it is. Its body lacks
		// the comma-separated values.
		String url = askStatus("7.html", "<html><body>Welcome to the station</body></html>");

		// Such a page gives onError with code -3 first and then onStreamInfo. assertSame shows the
		// info is the shared StreamInfo.empty() instance.
		assertEquals(url + " -3", calls.get(0));
		assertSame(StreamInfo.empty(), calls.get(1));
	}

	@Test
	public void assetTagsComeFromTheRetriever() throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
		file.createNewFile();
		final boolean[] closed = new boolean[1];
		// The subclass records close(), so the test can check that the task closes the descriptor
		// when it is done.
		AssetFileDescriptor descriptor = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100)
		{
			@Override
			public void close() throws java.io.IOException
			{
				closed[0] = true;
				try
				{
					super.close();
				}
				catch (RuntimeException e)
				{
					// Robolectric's fd release needs java.io opened to it on newer JDKs.
				}
			}
		};
		// The shadow returns metadata only for an equal data source: the same file descriptor,
		// offset 0 and length 100 that the task gives the retriever.
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 100);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

		AssetInfoTask task = new AssetInfoTask(metadataCallback);
		task.execute(descriptor);
		finish(task);

		MediaMetadata metadata = (MediaMetadata)calls.get(0);
		assertEquals("The Artist", metadata.artist);
		assertEquals("The Album", metadata.album);
		// A key that was never registered comes back as an empty year, not null.
		assertEquals("", metadata.year);
		assertTrue(closed[0]);
	}

	@Test
	public void unreadableUrlGivesNullMetadata() throws Exception
	{
		String url = "http://localhost:1/track.mp3";
		// Setting this URL as the data source throws. The task then reports null metadata exactly
		// once.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new java.util.HashMap<String, String>()), new IllegalArgumentException());

		UrlInfoTask task = new UrlInfoTask(metadataCallback);
		task.execute(url);
		finish(task);

		assertEquals(1, calls.size());
		assertNull(calls.get(0));
	}
}
