/*
 * Failure path for Radio114392: it changes no track-info field and never opens dialog 2.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114392_UnableToGetTrackInfoRunnable implements Runnable {
	Radio114392_UnableToGetTrackInfoRunnable(Radio114392 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio114392 radio;
}
