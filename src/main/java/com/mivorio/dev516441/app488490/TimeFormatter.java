/*
 * Splits a seconds count into hours, minutes and seconds and prints them with US digits.
 */
package com.mivorio.dev516441.app488490;

import java.util.Locale;

/**
 * Formats a playback position given in seconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter
{
	public static String format(int seconds)
	{
		int hours = seconds / 3600;
		// For 3725: hours 1, minutes 62 % 60 = 2, secs 5, giving "1:02:05"; 125 gives "2:05".
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;

		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);

		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
