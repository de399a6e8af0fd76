/*
 * Reports a failed track info lookup on Radio114360 by closing dialog 3 and showing a long toast,
 * without touching any track info fields.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114360_UnableToGetTrackInfoRunnable implements Runnable {
    
    final Radio114360 radio;

    Radio114360_UnableToGetTrackInfoRunnable(Radio114360 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no track info is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

}
