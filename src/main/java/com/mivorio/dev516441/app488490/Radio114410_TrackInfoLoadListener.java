/*
 * Carries the item a stream-info request was started for, so the result reaches
 * Radio114410.showTrackInfo with that item. Failures show nothing, and only some codes are
 * recorded.
 */
package com.mivorio.dev516441.app488490;

final class Radio114410_TrackInfoLoadListener implements StreamInfoTask.Callback {
	final Radio114410 radio;
	final AudioItem item;

	Radio114410_TrackInfoLoadListener(Radio114410 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other error is dropped
    // without feedback.
    if (error == -3 || error == -1) {
      radio.lastBadHtml = html;
    }
	}
}
