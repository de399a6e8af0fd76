/*
 * Failure path on Radio114410 that reports only through a toast. trackInfoLoader, pendingTrackItem
 * and the trackInfo fields keep their values.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114410_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio114410 radio;

	Radio114410_UnableToGetTrackInfoRunnable(Radio114410 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Only dismisses dialog 3. A toast replaces the track info dialog.
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
