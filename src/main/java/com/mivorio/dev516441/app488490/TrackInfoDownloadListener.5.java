package com.mivorio.dev516441.app488490;

final class TrackInfoDownloadListener implements StreamInfoTask.Callback {
    TrackInfoDownloadListener(Radio114405 _context, AudioItem _item) { context = _context; item = _item; }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio114405.showTrackInfo(context, item, info);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml; any other status leaves it
        // unchanged.
        if (status == -3 || status == -1) {
            context.lastBadHtml = html;
        }
    }

    private final Radio114405 context;
    private final AudioItem item;
}
