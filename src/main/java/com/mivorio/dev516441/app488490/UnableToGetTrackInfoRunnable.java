/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio114408 owner;
	
	UnableToGetTrackInfoRunnable(Radio114408 o)
	{
		owner = o;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
