package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Removes the same dialog as the other track info paths, but shows only a toast and no info
 * dialog.
 */
final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio114404 owner;
	
	UnableToGetTrackInfoRunnable(Radio114404 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
