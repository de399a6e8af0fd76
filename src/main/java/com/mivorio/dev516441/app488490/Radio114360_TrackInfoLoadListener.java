/*
 * Forwards the outcome of a StreamInfoTask for one AudioItem to Radio114360. Stream info goes to
 * showTrackInfo, and for two specific error codes the error string is kept in lastBadHtml.
 */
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
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Other errors are dropped here.
        if ((code == -3) || (code == -1))
            radio.lastBadHtml = url;
    }

    /**
     * Fixed at construction, so each listener reports for exactly one item.
     */
    final AudioItem item;

}
