/*
 * Runnable that handles a track info lookup on Radio114347 that returned nothing, leaving the
 * trackInfo fields and trackInfoTask unchanged.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114347_UnableToGetTrackInfoRunnable implements Runnable {
	
	final Radio114347 radio;

	Radio114347_UnableToGetTrackInfoRunnable(Radio114347 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed, and only a toast is shown instead of track info.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
