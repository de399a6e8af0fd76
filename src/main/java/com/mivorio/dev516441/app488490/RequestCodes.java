/*
 * Hands out increasing int request codes from one shared atomic counter.
 */
package com.mivorio.dev516441.app488490;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents: each call gives a code not given before in this process, so
// no two PendingIntents share one and none is reused with another's extras.

public final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes()
	{
	}

	public static int next()
	{
		// The increment is atomic, so concurrent callers never get the same code; the first call
		// returns 1, the next 2.
		return lastCode.incrementAndGet();
	}
}
