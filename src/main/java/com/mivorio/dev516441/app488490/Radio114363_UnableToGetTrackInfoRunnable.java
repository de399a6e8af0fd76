/*
 * Tells the user on Radio114363 that track info could not be obtained, using a long toast, and
 * leaves all stored track info fields as they were.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of any track info.
 */
final class Radio114363_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio114363 radio;
    Radio114363_UnableToGetTrackInfoRunnable(Radio114363 radio) {
    	this.radio = radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
