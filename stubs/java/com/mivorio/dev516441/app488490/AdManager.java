package com.mivorio.dev516441.app488490;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the outside ad service: it shows no ads. The screens ask it to fill their ad
// container and to refresh the ads; both do nothing here.

public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadBanner(Activity activity, LinearLayout adContainer)
	{
	}

	public static void refresh()
	{
	}
}
