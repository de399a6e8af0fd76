package com.mivorio.dev516441.app488490;

/**
 * Callback for a stream-info lookup on one audio item. A result is passed to showTrackInfo.
 */
final class Radio114392_TrackInfoLoadListener implements StreamInfoTask.Callback {
	Radio114392_TrackInfoLoadListener(Radio114392 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.this$0.showTrackInfo(this.val$audioItem, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
		// ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}

	final Radio114392 this$0;
	final AudioItem val$audioItem;
}
