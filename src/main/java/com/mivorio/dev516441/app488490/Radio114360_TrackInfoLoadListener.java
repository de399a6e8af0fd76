package com.mivorio.dev516441.app488490;

/**
 * Stream info callback for one AudioItem. Results are handed to the outer Radio114360 together
 * with that item.
 */
final class Radio114360_TrackInfoLoadListener implements StreamInfoTask.Callback {
    
    final Radio114360 radio;

    Radio114360_TrackInfoLoadListener(Radio114360 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int audioStatus) {
        // Only statuses -3 and -1 keep the message in lastBadHtml. Other errors are dropped here.
        if ((audioStatus == -3) || (audioStatus == -1))
            radio.lastBadHtml = message;
    }

    final AudioItem item;

}
