/*
 * Relays a StreamInfoTask outcome. A result is shown through radio.showTrackInfo with the captured
 * item, and a failure shows nothing.
 */
package com.mivorio.dev516441.app488490;

/**
 * Each instance is bound to one Radio114330 and one AudioItem.
 */
final class Radio114330_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114330 radio;
    final AudioItem item;

    Radio114330_TrackInfoLoadListener(Radio114330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code leaves
        // it unchanged.
        if (code == -3 || code == -1) {
            // A later matching error overwrites any HTML stored earlier.
            this.radio.lastBadHtml = html;
        }

    }
}
