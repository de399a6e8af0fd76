/*
 * Stream-info callback tied to one radio and one item. A result goes to radio.showTrackInfo with
 * that item, and an error at most records its URL.
 */
package com.mivorio.dev516441.app488490;

final class Radio114311_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114311 radio;
    final AudioItem item;

    Radio114311_TrackInfoLoadListener(Radio114311 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Passes the item captured at construction, not whatever item the radio holds now.
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the URL in lastBadInfoUrl. Other error statuses leave it
        // unchanged.
        if (status == -3 || status == -1) {
            radio.lastBadInfoUrl = url;
        }

    }
}
