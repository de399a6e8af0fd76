package com.mivorio.dev516441.app488490;

/**
 * Each instance is bound to one Radio114330 and one AudioItem.
 */
final class Radio114330$15 implements TrackInfoDownloader.DownloadListener {
    final Radio114330 radio;
    final AudioItem val$item;

    Radio114330$15(Radio114330 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo trackInfo) {
        Radio114330.access$3100(this.radio, this.val$item, trackInfo);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code leaves
        // it unchanged.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }

    }
}
