package com.mivorio.dev516441.app488490;

/**
 * Forwards stream info to the activity. Any other fault leaves lastBadHtml unchanged and shows
 * nothing.
 */
final class TrackInfoCallback implements StreamInfoTask.Callback {
	final Radio114390 radio;
	final AudioItem item;
	
	TrackInfoCallback(Radio114390 activity, AudioItem i) {
		radio = activity;
		item = i;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String info, int fault) {
		// Only these two fault codes keep the returned info
		if(fault == -3 || fault == -1) {
			radio.lastBadHtml = info;
		}
	}

}
