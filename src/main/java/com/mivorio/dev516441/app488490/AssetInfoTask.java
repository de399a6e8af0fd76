/*
 * Reads an asset's tags off the UI thread. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and wraps it in MediaMetadata, and the finally block releases the
 * retriever and closes the descriptor whatever happened. onPostExecute then hands the result, or
 * null, to the callback.
 */
package com.mivorio.dev516441.app488490;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset the screen opened with openFd, closes it, and calls back on the UI
 * thread: onMetadata gets null when the asset could not be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata>
{
	private final MetadataCallback callback;

	public AssetInfoTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected MediaMetadata doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset opened with openFd can share one file with other assets, so the start
			// offset and length select only this asset's bytes.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return new MediaMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// setDataSource throws a RuntimeException on data it cannot read, and that case
			// reaches the callback as null.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
				descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata)
	{
		callback.onMetadata(metadata);
	}
}
