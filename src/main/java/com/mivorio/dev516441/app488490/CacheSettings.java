/*
 * Both settings return true unconditionally, so every caller acts as if caching and automatic
 * download are on.
 */
package com.mivorio.dev516441.app488490;

/**
 * The cache's two settings: whether tracks are cached at all, and whether downloads left queued are
 * started again (preloading the next tracks).
 */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	public static boolean isCacheEnabled()
	{
		return true;
	}

	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
