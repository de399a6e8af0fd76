package com.mivorio.dev516441.app488490;

import android.util.Log;

// Stand-in for the outside analytics service: events are only written to the log (tag
// "Analytics"), nothing is sent anywhere.

public final class Analytics
{
	private Analytics()
	{
	}

	public static void trackEvent(String category, String action, String label)
	{
		Log.d("Analytics", category + " / " + action + " / " + label);
	}
}
