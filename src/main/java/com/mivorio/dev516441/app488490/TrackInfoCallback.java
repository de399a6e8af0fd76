package com.mivorio.dev516441.app488490;

final class TrackInfoCallback implements StreamInfoTask.Callback {
    final Radio114312 radio;
    final AudioItem item;

    TrackInfoCallback(Radio114312 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(StreamInfo streamInfo) {
        radio.updateTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onResponse(String html, int httpResponseCode) {
        // Only responses with codes -3 or -1 keep their HTML; other codes leave lastBadHtml
        // unchanged.
        if (httpResponseCode == -3 || httpResponseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
