package com.mivorio.dev516441.app488490;

final class Radio114371_TrackInfoLoadListener implements StreamInfoTask.Callback {
	
	final Radio114371 radio;
	final AudioItem item;

	Radio114371_TrackInfoLoadListener(Radio114371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo track) {
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String problemHtml, int problemCode) {
		// Only problem codes -3 and -1 keep the HTML; every other error is dropped.
		if (problemCode == -3 || problemCode == -1) radio.lastBadTrackHtml = problemHtml;
	}
	
}
