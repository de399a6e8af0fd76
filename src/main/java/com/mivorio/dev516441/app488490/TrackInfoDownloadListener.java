package com.mivorio.dev516441.app488490;

/**
 * Passes a stream info result to the radio screen. On error, only codes -1 and -3 record the URL;
 * other codes are ignored.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.Callback {
	final Radio114324 radio;
	final AudioItem item;

	TrackInfoDownloadListener(Radio114324 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -1 || errorCode == -3) {
			radio.lastBadHtmlUrl = url;
		}
	}
}
