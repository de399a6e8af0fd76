/*
 * Reads the stored player type from the default shared preferences, and falls back to STREAM when
 * none is stored.
 */
package com.mivorio.dev516441.app488490;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player-type preference the screens read in onStart.
 */
public class PodcastPreferences
{
	static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
