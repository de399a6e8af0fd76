/*
 * Copies one audio track into shared storage, registers it with the media store and makes it the
 * default sound of the requested kind. onHandleIntent reads the extras and calls storeSound, which
 * reads the bytes through openTrack and writes them through copy. It then sets the default uri and
 * broadcasts the outcome. On Android Q and later the media store creates the file from
 * DISPLAY_NAME and RELATIVE_PATH; on earlier versions the file is written to the public directory
 * and its path goes in DATA.
 */
package com.mivorio.dev516441.app488490;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes one track the default ringtone, notification or alarm sound. The screens start it with the
 * track, its playlist's asset folder and a RingtoneManager type, and hear RINGTONE_SET or ERROR back
 * through LocalBroadcastManager. Requests run one at a time on the IntentService worker thread.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and is switched only after both the store and the default-sound update
		// succeed, so any IOException or SecurityException reports ERROR.
		String action = "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR";

		try
		{
			Uri soundUri = storeSound(item, folder, type);
			// Needs WRITE_SETTINGS, which the screens obtain before they start this service.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			action = "com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET";
		}
		catch (IOException | SecurityException e)
		{
			e.printStackTrace();
		}

		Intent result = new Intent(action);
		// Receivers must list CATEGORY_DEFAULT in their filter, because every category on the
		// intent has to match the filter.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track into shared storage, in the Ringtones, Notifications or Alarms folder, and
	 * registers it with the media store as audio of that kind. Returns the media store uri.
	 */
	private Uri storeSound(AudioItem item, String folder, int type) throws IOException
	{
		InputStream in = openTrack(item, folder);
		try
		{
			// The file name is the last path segment of the track uri; for example,
			// "music/song.mp3" gives "song.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Each of the three known types sets exactly one flag; for example, TYPE_ALARM sets
			// only IS_ALARM to true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The media store creates the file itself; the bytes go through its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder(type));
				Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (soundUri == null)
					throw new IOException("Media store refused " + name);

				try
				{
					OutputStream out = resolver.openOutputStream(soundUri);
					copy(in, out);
				}
				catch (IOException e)
				{
					// The row is deleted when the write fails, so no half-copied entry stays in
					// the media store.
					resolver.delete(soundUri, null, null);
					throw e;
				}
				return soundUri;
			}

			File directory = Environment.getExternalStoragePublicDirectory(soundFolder(type));
			File file = new File(directory, name);
			// mkdirs creates the folder when it is missing; FileOutputStream overwrites an
			// existing file of the same name.
			directory.mkdirs();
			copy(in, new FileOutputStream(file));

			// A row left from an earlier copy of the same file would make the insert fail.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri soundUri = resolver.insert(contentUri, values);
			if (soundUri == null)
				throw new IOException("Media store refused " + file);
			return soundUri;
		}
		finally
		{
			// Closed on every path, including when the media store refuses the row.
			in.close();
		}
	}

	/**
	 * An asset track lies under the playlist's folder in the app's assets, like the players open it;
	 * any other track comes from the audio cache or from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			String path = item.uri;
			// For example, folder "pop" and uri "a.mp3" open "pop/a.mp3"; a null or empty folder
			// opens "a.mp3" from the assets root.
			if (folder != null && folder.length() > 0)
				path = folder + "/" + path;
			return getAssets().open(path);
		}

		// A track the cache has downloaded is taken from there, without the network.
		File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
		if (cached.isFile())
			return new FileInputStream(cached);

		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// Timeouts of 30 s to connect and 60 s per read stop the worker thread from waiting
		// forever on a stalled server.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		// getInputStream throws for an error status, so a missing track never reaches the media store.
		return connection.getInputStream();
	}

	private static String soundFolder(int type)
	{
		// TYPE_RINGTONE and any type not listed here use the Ringtones folder.
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			return Environment.DIRECTORY_NOTIFICATIONS;
		if (type == RingtoneManager.TYPE_ALARM)
			return Environment.DIRECTORY_ALARMS;
		return Environment.DIRECTORY_RINGTONES;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			// Only the count read each time is written, so a short final read adds no stale bytes.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally
		{
			// Only the output is closed here; the caller owns the input and closes it.
			out.close();
		}
	}
}
