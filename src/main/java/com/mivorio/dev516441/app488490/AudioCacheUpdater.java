/*
 * Marks one downloaded track in a cache file. It uses the map registered under the file name, else
 * reads the file, else starts an empty map at the default capacity. It then sets the entry's path,
 * cached flag and DOWNLOADED state and writes the file back. The result goes out as a local
 * broadcast ending in SAVED or ERROR, carrying the request's extras.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY downloaded to EXTRA_PATH) in a cache file other than the
 * current one (EXTRA_AUDIO_CACHE_FILENAME): in its registered map, else in the map read from the
 * file, else in a new one; then writes the file and broadcasts SAVED, or ERROR, with the request's
 * extras. It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String BROADCAST = "com.mivorio.dev516441.app488490.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev516441.app488490.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev516441.app488490.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev516441.app488490.extra.PATH";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = "ERROR";
		try
		{
			File file = getFileStreamPath(fileName);
			// A registered map is changed in place, so after the write the map in memory and the
			// file hold the same entry.
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null)
				map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			// Setting the path creates the entry when the key is new, and in a full map that
			// evicts the least recently used entry and deletes its file.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// The foreground notification is removed on both outcomes, before the result is broadcast.
		stopForeground(true);
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
