package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable implements Runnable {
    final Radio114396 owner;

    TrackInfoErrorToastRunnable(Radio114396 owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3 and shows a long toast instead of track info.
     */
    @Override public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
