/*
 * Runs MediaMetadataRetriever on a background thread and hands the resulting MediaMetadata, or
 * null, to the callback on the UI thread.
 */
package com.mivorio.dev516441.app488490;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither a live stream nor an asset, from its URL or path,
 * and calls back on the UI thread: onMetadata gets null when the file could not be read.
 */
public class UrlInfoTask extends TrackInfoTask<String, MediaMetadata>
{
	private final MetadataCallback callback;

	public UrlInfoTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected MediaMetadata doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new MediaMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// A source that cannot be read or reached makes setDataSource throw, and the callback
			// then receives null.
			return null;
		}
		finally
		{
			try
			{
				// This runs on success and on failure, so the retriever is always released; an
				// IOException from release is only printed.
				retriever.release();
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
