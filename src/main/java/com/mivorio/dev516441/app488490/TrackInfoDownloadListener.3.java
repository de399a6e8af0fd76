package com.mivorio.dev516441.app488490;

/**
 * Passes stream info to the metadata fetch for the same item.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.Callback {
    final Radio114388 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio114388 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.fetchTrackMetadataHttp(item, streamInfo);
    }

    @Override
    public final void onError(String error, int exceptionType) {
        // Only exception types -3 and -1 record the error message. Any other type is ignored.
        if(exceptionType == -3 || exceptionType == -1) {
            radio.trackInfoError = error;
        }
    }
}
