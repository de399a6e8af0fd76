/*
 * StreamInfoTask callback for one AudioItem on the Radio114355 held in outer. onError can only
 * store its text in lastBadHtml and shows nothing, while onStreamInfo hands the result to
 * showTrackInfo. The item is final and fixed at construction, so a listener always reports for the
 * item it was created with.
 */
package com.mivorio.dev516441.app488490;

final class Radio114355_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114355 outer;
    final AudioItem item;

    Radio114355_TrackInfoLoadListener(Radio114355 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override // StreamInfoTask.Callback
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the supplied text in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = str;
        }
    }

    @Override // StreamInfoTask.Callback
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The result is passed on together with the item this request was made for.
        this.outer.showTrackInfo(this.item, streamInfo);
    }
}
