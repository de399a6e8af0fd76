/*
 * Saves one registered cache map on the IntentService's worker thread. It takes the map from
 * AudioCacheService by file name, writes it into the app's files folder through
 * AudioCacheMap.write, and reports SAVED or ERROR by local broadcast with the request's extras
 * attached. A map that is not registered and a failed write both end as ERROR.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to that file in the
 * app's files folder and broadcasts SAVED, or ERROR. It is started as a foreground service, so it
 * shows a notification while it writes.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST = "com.mivorio.dev516441.app488490.AudioCacheSaver.broadcast.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The notification keeps the service in the foreground while it writes, and
		// stopForeground(true) removes it before the broadcast goes out.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				map.write(getFileStreamPath(fileName));
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
