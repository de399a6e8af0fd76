/*
 * Relays StreamInfoTask results for one item. Success goes to radio.showTrackInfo, and failure at
 * most records the response text in lastInvalidHtml.
 */
package com.mivorio.dev516441.app488490;

/**
 * This stream-info callback is bound to one radio and the item it was requested for.
 */
final class Radio114321_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114321 radio;
    final AudioItem item;

    Radio114321_TrackInfoLoadListener(Radio114321 radio, AudioItem item){
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onStreamInfo(StreamInfo paramStreamInfo) {
		// The captured item is passed, so the result is shown for the item it was requested for.
		radio.showTrackInfo(item, paramStreamInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 store the response body. Other codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastInvalidHtml = html;
		}
	}
}
