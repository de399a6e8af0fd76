/*
 * Routes a StreamInfoTask result for one AudioItem back to Radio114363. Stream info goes with that
 * item to showTrackInfo, and the error string is recorded for two codes.
 */
package com.mivorio.dev516441.app488490;

final class Radio114363_TrackInfoLoadListener implements StreamInfoTask.Callback {
	final Radio114363 radio;
    final AudioItem item;
    Radio114363_TrackInfoLoadListener(Radio114363 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url; all other codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = url;
        }
    }
}
