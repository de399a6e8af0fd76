/*
 * StreamInfoTask callback that ties one AudioItem to a Radio114337 activity. Success calls
 * showTrackInfo with that item. An error at most stores its string in lastInvalidHtml and shows
 * nothing.
 */
package com.mivorio.dev516441.app488490;

final class Radio114337_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114337 radio;
    final AudioItem item;

    Radio114337_TrackInfoLoadListener(Radio114337 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned string; all other errors are ignored.
        if (i == -3 || i == -1) {
            this.radio.lastInvalidHtml = str;
        }
    }
}
