package com.mivorio.dev516441.app488490;

final class StreamInfoCallback implements StreamInfoTask.Callback {
    final Radio114396 owner;
    final AudioItem item;

    StreamInfoCallback(Radio114396 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    /**
     * Only error codes -3 and -1 keep the returned HTML on the owner. Other errors are dropped.
     */
    @Override public final void onError(String html, int errorCode) {
        if (errorCode == -3
                || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
