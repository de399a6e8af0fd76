package com.mivorio.dev516441.app488490;

/**
 * Passes track info to the radio screen. On some failures it keeps the returned HTML there.
 */
final class TrackInfoDownloadListener implements ShoutcastInfoTask.DownloadListener {
    final Radio114331 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio114331 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML. Other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
