/*
 * Failure path for a track-info request on Radio114383. It touches no track-info field and opens
 * no info dialog; the toast is the only sign of the failure.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114383_UnableToGetTrackInfoRunnable implements Runnable {

	final Radio114383 radio;

	Radio114383_UnableToGetTrackInfoRunnable(final Radio114383 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the track info.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
