/*
 * Immutable result of one status-page read. StreamInfoTask's parse builds it from the page's seven
 * fields, and the shared EMPTY instance is what callers get after a failed read.
 */
package com.mivorio.dev516441.app488490;

/**
 * A stream's station status, as its server's one-line status page ("7.html") gives it:
 * current listeners, status (non-zero when the stream is up), peak, max and unique listeners,
 * bitrate and the song title.
 */
public class StreamInfo
{
	/**
	 * Built once with zeros and an empty title. A real page reading 0,0,0,0,0,0 matches it by
	 * value, so only identity marks a failure.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * Package-private, so only code in this package, such as StreamInfoTask's parse, creates
	 * instances.
	 */
	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one "no status" value; the screens compare against it by reference.
	 */
	public static StreamInfo empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
