package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114311$18 implements Runnable {
    final Radio114311 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio114311$18(Radio114311 radio) {
        super();
        this.radio = radio;
    }
}
