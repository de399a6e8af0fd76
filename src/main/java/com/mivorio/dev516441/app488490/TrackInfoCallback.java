package com.mivorio.dev516441.app488490;

final class TrackInfoCallback implements StreamInfoTask.Callback {
    final Radio114373 radio;
    final AudioItem item;

    TrackInfoCallback(Radio114373 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 keep the stream's URL on radio.lastBadHtml; all other errors
        // are ignored here.
        if ((status == -3) || (status == -1)) {
            radio.lastBadHtml = url;
        }
    }
}
