package com.mivorio.dev516441.app488490;

final class Radio114381_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114381 radio;
    final AudioItem item;

    Radio114381_TrackInfoLoadListener(Radio114381 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        radio.showTrackInfo(item, streaminfo);
    }

    /**
     * Only codes -3 and -1 keep the response text in lastBadHtml; all other error codes are
     * ignored.
     */
    @Override
    public final void onError(String s, int i) {
        // Keep the server response for these error codes
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
