package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {

    final Radio114336 radio;

    TrackInfoToastRunnable(Radio114336 radio)
    {
        this.radio = radio;
    }

    @Override
    public void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
