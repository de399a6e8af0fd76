package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    TrackInfoToastRunnable(Radio114405 _context) {
        context = _context;
    }

    @Override
    public final void run() {
        // in case it was displayed
        context.removeDialog(3);

        // This path shows only a long toast and opens no track info dialog.
        Toast toast = Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    private final Radio114405 context;
}
