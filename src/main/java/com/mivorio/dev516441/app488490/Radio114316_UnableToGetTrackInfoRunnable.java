/*
 * Ends a track info request in failure. DIALOG_GETTING_TRACK_INFO is removed and a toast is shown,
 * while no track info field or task reference is touched.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114316_UnableToGetTrackInfoRunnable implements Runnable
{
    final /* synthetic */ Radio114316 radio;
    
    Radio114316_UnableToGetTrackInfoRunnable(final Radio114316 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        // The pending dialog 3 is removed before the toast so both are not shown at once.
        this.radio.removeDialog(Radio114316.DIALOG_GETTING_TRACK_INFO);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
