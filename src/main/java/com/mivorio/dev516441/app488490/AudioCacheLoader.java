/*
 * Loads one saved cache map on the IntentService's worker thread. It looks the name up in the
 * app's files folder, reads the map at the default capacity and registers it with
 * AudioCacheService under that name. It then reports by a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map file (EXTRA_FILENAME, in the app's files folder), registers the map with
 * AudioCacheService.putCache under the file's name and broadcasts LOADED; FILE_NOT_FOUND or ERROR
 * when it cannot. The broadcast carries the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.extra.FILENAME";
	private static final String BROADCAST = "com.mivorio.dev516441.app488490.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		File file = getFileStreamPath(fileName);
		String result;
		if (!file.exists())
		{
			result = "FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				AudioCacheService.putCache(fileName, AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()));
				result = "LOADED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra of the request onto the broadcast lets a receiver tell which file
		// and which options the result belongs to.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
