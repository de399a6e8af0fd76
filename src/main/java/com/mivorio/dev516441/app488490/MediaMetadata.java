/*
 * Reads artist, album and year once, in the constructor, from a MediaMetadataRetriever that the
 * caller has already pointed at a file. The fields are final after that.
 */
package com.mivorio.dev516441.app488490;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags; a tag the file does not have is "".
 */
public class MediaMetadata
{
	public final String artist;
	public final String album;
	public final String year;

	MediaMetadata(MediaMetadataRetriever retriever)
	{
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing tag. That null becomes "", so callers never
		// need a null check.
		return (value != null ? value : "");
	}
}
