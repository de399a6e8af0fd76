package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info is unavailable.
 */
final class TrackInfoToastRunnable implements Runnable
{

	final Radio114389 radio;
	
	TrackInfoToastRunnable(Radio114389 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
