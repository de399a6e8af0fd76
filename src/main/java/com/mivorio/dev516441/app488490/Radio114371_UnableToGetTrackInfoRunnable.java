/*
 * Reports the failure to get track info on Radio114371 with a long toast, leaving the track info
 * fields and dialog 2 alone.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114371_UnableToGetTrackInfoRunnable implements Runnable {
	
	final Radio114371 radio;

	Radio114371_UnableToGetTrackInfoRunnable(Radio114371 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a toast instead of any track info.
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
