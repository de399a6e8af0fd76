/*
 * Pairs a stream-info result with the item fixed at construction and hands both to
 * Radio114400.showTrackInfo. A failure shows nothing, and only some codes keep the HTML.
 */
package com.mivorio.dev516441.app488490;

// Receives the stream info result for a track.

final class Radio114400_TrackInfoLoadListener implements
		StreamInfoTask.Callback {

	private final Radio114400 radio;
	private final AudioItem item;

	Radio114400_TrackInfoLoadListener(Radio114400 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item,info);
	}
	
	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the returned html in lastBadHtml. Other errors are ignored.
		if (status == -3 || 
			status == -1) {
			radio.lastBadHtml = html;
		}
	}
	
}
