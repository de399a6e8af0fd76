/*
 * Failure path for track info. After dialog 3 is removed a long toast is shown, and no track info
 * field changes.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114321_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio114321 radio;

	Radio114321_UnableToGetTrackInfoRunnable(Radio114321 radio){
		this.radio = radio;
    }

	@Override
	public final void run() {
		// The pending dialog is removed before the toast, as in the success paths.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
