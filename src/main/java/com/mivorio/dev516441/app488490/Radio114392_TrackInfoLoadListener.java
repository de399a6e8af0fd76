/*
 * The AudioItem is fixed when the listener is built, so a callback that arrives later pairs the
 * stream info with the right item. A failure shows nothing, and only some codes are recorded.
 */
package com.mivorio.dev516441.app488490;

/**
 * Callback for a stream-info lookup on one audio item. A result is passed to showTrackInfo.
 */
final class Radio114392_TrackInfoLoadListener implements StreamInfoTask.Callback {
	Radio114392_TrackInfoLoadListener(Radio114392 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.audioItem, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
		// ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.radio.lastBadHtml = html;
		}
	}

	final Radio114392 radio;
	final AudioItem audioItem;
}
