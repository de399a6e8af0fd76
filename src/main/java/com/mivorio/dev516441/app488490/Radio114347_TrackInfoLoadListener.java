/*
 * StreamInfoTask callback for Radio114347 and one AudioItem. Success forwards the StreamInfo to
 * showTrackInfo. An error can only store its string argument in lastBadHtml.
 */
package com.mivorio.dev516441.app488490;

final class Radio114347_TrackInfoLoadListener implements StreamInfoTask.Callback {
	
	final Radio114347 radio;

	final AudioItem item;

	Radio114347_TrackInfoLoadListener(Radio114347 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String url, int status) {
		// Only these two codes record the URL in lastBadHtml. Other errors are ignored.
		if (status == -3 || status == -1) {
			radio.lastBadHtml = url;
		}
	}
	
}
