/*
 * Declares how clients read and update the audio cache's record for a track, looked up by its URI,
 * and how they preload a saved cache file; StatusListener is told a file's new cache state.
 */
package com.mivorio.dev516441.app488490;

/**
 * What the audio cache tells its clients about each track: its key, entry, flag, state and progress.
 */
public interface TrackInfoLoader
{
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}

	String getItemKey(String trackUri);

	boolean isItemKnown(String trackUri);

	CacheItem getItem(String trackUri);

	void setItemFlag(String trackUri, boolean status);

	void setItemStatus(String trackUri, CacheItem.CacheState status);

	void setItemProgressState(String trackUri, int progress, CacheItem.CacheState status);

	void setItemProgress(String trackUri, int progress);

	void preloadCache(String fileName);
}
