package com.mivorio.dev516441.app488490;

final class StreamInfoCallback implements StreamInfoTask.Callback {

    final Radio114323 radio;

    final AudioItem item;

    StreamInfoCallback(Radio114323 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text. Every other code is dropped without any
        // effect.
        if ((code == -3) || (code == -1)) {
            radio.lastInvalidHtml = error;
        }
    }

}
