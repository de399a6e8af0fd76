/*
 * Returns the app's label: labelRes from the application info is the label's string resource id,
 * and getAppName turns an id into text through the Context.
 */
package com.mivorio.dev516441.app488490;

import android.content.Context;

// The app's name, for texts that have nothing better to show (the share text of a screen with
// no current track).

public final class AppUtils
{
	private AppUtils()
	{
	}

	/** The string resource of the app's name. */
	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId)
	{
		return context.getString(nameResId);
	}
}
