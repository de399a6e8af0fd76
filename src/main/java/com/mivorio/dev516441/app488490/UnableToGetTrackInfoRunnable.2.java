package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio114324 radio;

	UnableToGetTrackInfoRunnable(Radio114324 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Only removes dialog 3 and shows a message. The track info dialog is not opened.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
