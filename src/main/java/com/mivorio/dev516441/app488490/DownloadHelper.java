/*
 * Streams an HTTP response body into a local file while reporting progress. Callers first use
 * openConnection, which sends the request and rejects any status outside 200–299. They may then
 * check the media type with hasContentType. Finally download copies the body in 8 KB reads and
 * calls the listener after every chunk and once at the end. download owns the connection from then
 * on: it always closes both streams and disconnects, and it removes the file unless the copy ran
 * to the end.
 */
package com.mivorio.dev516441.app488490;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP side of FileDownloader: opens a connection, checks its content type and copies its body
 * into a file, telling a DownloadListener how far it got.
 */
final class DownloadHelper
{
	interface DownloadListener
	{
		/** Bytes between two onProgress calls. */
		int getChunkSize();

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadHelper()
	{
	}

	/** Connects, and throws an IOException for an answer other than 2xx. */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		// getResponseCode is what sends the request, so the timeouts and headers must be set
		// before it. A null header argument simply leaves that header out.
		int code = connection.getResponseCode();
		if (code < 200 || code > 299)
		{
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		return connection;
	}

	/** Whether the answer's content type, parameters left out, is one of the given types. */
	static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		// Parameters after ';' are dropped and case is ignored on both sides. For example,
		// "Text/HTML; charset=UTF-8" becomes "text/html" and matches a listed "TEXT/html".
		contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String type : contentTypes)
		{
			if (contentType.equals(type.toLowerCase(Locale.US)))
				return true;
		}
		return false;
	}

	/** A download that fails or is stopped leaves no file behind. */
	static void download(HttpURLConnection connection, File outputFile, DownloadListener listener) throws IOException
	{
		// HttpURLConnection reports -1 when the server sends no length, and the listener is given
		// that -1 as the total.
		long total = connection.getContentLength();
		listener.setTotalBytes(total);
		boolean stopped = false;
		boolean complete = false;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(outputFile);
		try
		{
			byte[] buffer = new byte[8192];
			long progress = 0;
			// Reports fire on thresholds, not on every read. With a chunk size of 65536 and full
			// 8192-byte reads, the first report comes at 65536. Because the next threshold is
			// counted from the actual progress, a report at 66000 moves the next one to 131536.
			long nextReport = listener.getChunkSize();
			int count;
			while (!stopped && (count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
				progress += count;
				if (progress >= nextReport)
				{
					stopped = listener.onProgress(progress);
					nextReport = progress + listener.getChunkSize();
				}
			}
			// A final report with the full count, which can repeat the count of a report just made
			// inside the loop. It is skipped after a stop.
			if (!stopped)
				listener.onProgress(progress);
			// complete only becomes true here, so an exception from read or write, or a stop,
			// leaves it false.
			complete = !stopped;
		}
		finally
		{
			// The output is closed before the delete below, so the file is no longer held open
			// when it is removed.
			out.close();
			in.close();
			connection.disconnect();
			if (!complete)
				outputFile.delete();
		}
	}
}
