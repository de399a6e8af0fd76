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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private final List<Object> calls = new ArrayList<>();

	private final MetadataCallback metadataCallback = metadata ->
	{
		assertSame(Looper.getMainLooper(), Looper.myLooper());
		calls.add(metadata);
	};

	private void finish(TrackInfoTask<?, ?> task) throws Exception
	{
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTagsComeFromTheRetriever() throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
		file.createNewFile();
		final boolean[] closed = new boolean[1];
		// Closed by the task; a real close needs java.io opened to Robolectric on newer JDKs.
		AssetFileDescriptor descriptor = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100)
		{
			@Override
			public void close()
			{
				closed[0] = true;
			}
		};
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 100);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

		AssetInfoTask task = new AssetInfoTask(metadataCallback);
		task.execute(descriptor);
		finish(task);

		MediaMetadata metadata = (MediaMetadata)calls.get(0);
		assertEquals("The Artist", metadata.artist);
		assertEquals("The Album", metadata.album);
		assertEquals("", metadata.year);
		assertTrue(closed[0]);
	}

	@Test
	public void unreadableUrlGivesNullMetadata() throws Exception
	{
		String url = "http://localhost:1/track.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new java.util.HashMap<String, String>()), new IllegalArgumentException());

		UrlInfoTask task = new UrlInfoTask(metadataCallback);
		task.execute(url);
		finish(task);

		assertEquals(1, calls.size());
		assertNull(calls.get(0));
	}
}
