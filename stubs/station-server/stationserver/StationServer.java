/*
 * Stand-in for the radio stations' servers, which can't be reached here: a small HTTP server on
 * localhost that serves the files of one folder (playlist files, audio streams) by their path,
 * and answers 404 for anything else. Like a Shoutcast v1 server (one stream, one status page), a
 * station folder holding a status.properties (currentListeners, status, peakListeners,
 * maxListeners, uniqueListeners, bitrate, songTitle) serves its status page "7.html" built from it.
 *
 *   java stubs/station-server/stationserver/StationServer.java <folder> [port]
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

public class StationServer
{
	public static final int DEFAULT_PORT = 8431;

	private final File folder;
	private final HttpServer server;

	/** A port of 0 takes any free port; getPort tells which. */
	public StationServer(File folder, int port) throws IOException
	{
		this.folder = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public int getPort()
	{
		return (server.getAddress().getPort());
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
			File status = new File(file.getParentFile(), "status.properties");
			if (file.getName().equals("7.html") && status.isFile() && file.getPath().startsWith(folder.getPath() + File.separator))
			{
				send(exchange, 200, contentType(file.getName()), statusPage(status));
			}
			else if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator))
			{
				send(exchange, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
			}
			else
			{
				// A stream here is a whole file, sent with its length and then closed, unlike a
				// live Shoutcast stream, which has no set length and keeps sending.
				send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** For example {@code <html><body>12,1,30,100,9,128,Artist &amp; Band - Song</body></html>}. */
	private static byte[] statusPage(File statusFile) throws IOException
	{
		Properties values = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(statusFile), "UTF-8"))
		{
			values.load(in);
		}
		StringBuilder line = new StringBuilder();
		for (String key : new String[] { "currentListeners", "status", "peakListeners", "maxListeners", "uniqueListeners", "bitrate" })
			line.append(values.getProperty(key, "0").trim()).append(',');
		line.append(values.getProperty("songTitle", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		return ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>").getBytes("UTF-8");
	}

	private static String contentType(String name)
	{
		String lower = name.toLowerCase();
		if (lower.endsWith(".pls"))
			return ("audio/x-scpls");
		if (lower.endsWith(".m3u"))
			return ("audio/x-mpegurl");
		if (lower.endsWith(".wav"))
			return ("audio/wav");
		if (lower.endsWith(".mp3"))
			return ("audio/mpeg");
		if (lower.endsWith(".html"))
			return ("text/html; charset=UTF-8");
		return ("application/octet-stream");
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: java stubs/station-server/stationserver/StationServer.java <folder> [port]");
			System.exit(2);
		}
		StationServer stationServer = new StationServer(new File(args[0]), (args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT));
		stationServer.start();
		System.out.println("Serving " + stationServer.folder + " on http://localhost:" + stationServer.getPort() + "/");
	}
}
