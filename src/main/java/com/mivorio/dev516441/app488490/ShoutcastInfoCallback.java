package com.mivorio.dev516441.app488490;

/**
 * Generic callback for streams that support Shoutcast metadata.
 */
final class ShoutcastInfoCallback implements ShoutcastInfoTask.Callback {
    final Radio114327 radio;
    final AudioItem item;

    ShoutcastInfoCallback(Radio114327 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(this.item, streamInfo);
    }

    /**
     * Only response codes -3 and -1 store the error page; any other code leaves the previous page
     * in place.
     */
    @Override
    public final void onDownloadError(String errorPage, int responseCode) {
        // Remember the error page for these failure codes.
        if (responseCode == -3 || responseCode == -1)
            radio.lastBadTrackInfoHtml = errorPage;
    }
}
