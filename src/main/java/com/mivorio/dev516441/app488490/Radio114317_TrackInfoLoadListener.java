/*
 * Stream-info callback bound to one radio and one item. Success hands both to radio.showTrackInfo,
 * and failure at most stores the returned html.
 */
package com.mivorio.dev516441.app488490;

final class Radio114317_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114317 radio;
    final AudioItem item;

    Radio114317_TrackInfoLoadListener(Radio114317 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned html; any other failure leaves lastBadInfoHtml
        // unchanged.
        if (status == -3 || status == -1) {
            // A later matching error overwrites any html stored earlier.
            radio.lastBadInfoHtml = html;
        }
    }
}
