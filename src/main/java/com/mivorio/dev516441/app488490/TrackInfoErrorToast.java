package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of track info.
 */
final class TrackInfoErrorToast implements Runnable {
	final Radio114390 radio;
	
	TrackInfoErrorToast(Radio114390 parent) {
		radio = parent;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // progress dialog
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
