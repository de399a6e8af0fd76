/*
 * Fetches a stream's status page in the background and turns it into a StreamInfo for a Callback.
 * doInBackground resolves 7.html against the stream URL, checks the HTTP status, reads a capped
 * part of the body and parses it. Any failure returns null and leaves a code in errorCode.
 * onPostExecute then reports the error if there was one and always follows with onStreamInfo. url
 * and errorCode are written by the background step and read only after it ends.
 */
package com.mivorio.dev516441.app488490;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's station status from its server's status page, "7.html" beside the stream
 * (for "http://host:8000/;stream.mp3" that is "http://host:8000/7.html"), and calls back on the
 * UI thread.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
	/**
	 * On success only onStreamInfo is called. On failure onError gets the stream URL that was
	 * given to execute and a code: the HTTP status when the server answered with another one
	 * (-1 when its answer was not HTTP), -2 when it could not be reached or read, -3 when the
	 * page is not a status page. Then onStreamInfo gets StreamInfo.empty().
	 */
	public interface Callback
	{
		void onStreamInfo(StreamInfo info);

		void onError(String url, int code);
	}

	private static final int TIMEOUT_MILLIS = 15000;
	// A server that sends something else, a stream for one, is not read to its end.
	private static final int MAX_PAGE_BYTES = 16384;

	private final Callback callback;
	private String url;
	/**
	 * Stays 0 on success; it is set only when the result is null.
	 */
	private int errorCode;

	public StreamInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		// Only the first argument is used.
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(new URL(url), "7.html").openConnection();
			// A Shoutcast v1 server gives its status page only to a browser; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// getResponseCode returns -1 when the answer is not valid HTTP, which is how -1
			// reaches the callback.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				errorCode = responseCode;
				return null;
			}
			StreamInfo info = parse(read(connection.getInputStream()));
			// A 200 page that does not parse gives -3.
			if (info == null)
				errorCode = -3;
			return info;
		}
		catch (IOException e)
		{
			// Covers connect and read timeouts as well as unreachable hosts.
			errorCode = -2;
			return null;
		}
		finally
		{
			// Runs on every path, including the early returns.
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		if (info == null)
		{
			callback.onError(url, errorCode);
			info = StreamInfo.empty();
		}
		callback.onStreamInfo(info);
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		try
		{
			// The size is checked before each read, so the page can pass the cap by up to one
			// buffer. At 16000 bytes, one more 1024-byte read gives 17024, and then reading stops.
			while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
				page.write(buffer, 0, count);
		}
		finally
		{
			in.close();
		}
		// Decoded only after the cap, so a multibyte character cut at the end turns into a
		// replacement character.
		return page.toString("UTF-8");
	}

	/**
	 * For example "<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>": current
	 * listeners, status, peak, max, unique listeners, bitrate, then the song title, which may
	 * hold commas itself. Anything else gives null.
	 */
	private static StreamInfo parse(String page)
	{
		// fromHtml strips the tags and decodes entities. The limit of 7 leaves every later comma
		// inside the title field.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7)
			return null;
		int[] numbers = new int[6];
		try
		{
			// One non-numeric field among the first six rejects the whole page.
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
	}
}
