/*
 * A mutable record of one cached track, filled in by AudioCacheMap's setters or by
 * AudioCacheMap.read. Every field starts at a default, so an item from empty() reads as state
 * NONE, not cached, with an empty path and progress 0.
 */
package com.mivorio.dev516441.app488490;

/**
 * One track's entry in an AudioCacheMap. fileName is the key the entry is stored under (the track's
 * uri), so a screen passes it back to AudioCacheService.getItemPath to find the cached file.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY
	}

	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** The downloaded file is in the cache. */
	public boolean cached;
	String downloadPath = "";
	int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
