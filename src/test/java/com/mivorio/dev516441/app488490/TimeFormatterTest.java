/*
 * Checks that TimeFormatter.format writes m:ss below an hour and h:mm:ss from an hour on; for
 * example, 3725 s = 1 h 2 min 5 s gives 1:02:05.
 */
package com.mivorio.dev516441.app488490;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeFormatterTest
{
	@Test
	public void formatsSecondsAsMinutesAndFromAnHourOnWithHours()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("59:59", TimeFormatter.format(3599));
		assertEquals("1:02:05", TimeFormatter.format(3725));
	}
}
