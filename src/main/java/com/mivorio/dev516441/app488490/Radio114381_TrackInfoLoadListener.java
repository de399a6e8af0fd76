/*
 * Passes the StreamInfoTask result for one AudioItem back to Radio114381. Stream info goes to
 * showTrackInfo together with the item given at construction, while error results only matter for
 * two codes.
 */
package com.mivorio.dev516441.app488490;

final class Radio114381_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114381 radio;
    final AudioItem item;

    Radio114381_TrackInfoLoadListener(Radio114381 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Only codes -3 and -1 keep the url in lastBadHtml; all other error codes are
     * ignored.
     */
    @Override
    public final void onError(String url, int code) {
        // Keep the url for these error codes
        if (code == -3 || code == -1)
            radio.lastBadHtml = url;
    }
}
