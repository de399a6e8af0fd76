/*
 * Passes a StreamInfoTask result for one AudioItem to Radio114371. Stream info reaches
 * showTrackInfo with that item, and for two error codes the error string is stored in
 * lastBadTrackHtml.
 */
package com.mivorio.dev516441.app488490;

final class Radio114371_TrackInfoLoadListener implements StreamInfoTask.Callback {
	
	final Radio114371 radio;
	final AudioItem item;

	Radio114371_TrackInfoLoadListener(Radio114371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url; every other error is dropped.
		if (code == -3 || code == -1) radio.lastBadTrackHtml = url;
	}
	
}
