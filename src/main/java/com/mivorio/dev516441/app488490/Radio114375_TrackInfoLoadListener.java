/*
 * Delivers the StreamInfoTask result for one AudioItem to Radio114375. Stream info goes to
 * showTrackInfo with that item, and for two error codes the error string lands in lastBadHtml.
 */
package com.mivorio.dev516441.app488490;

final class Radio114375_TrackInfoLoadListener implements StreamInfoTask.Callback {
	Radio114375_TrackInfoLoadListener(Radio114375 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}
	@Override
	public final void onError(String url, int code) {
		// Only status codes -3 and -1 keep the url. All other codes are ignored.
		if ((-3 == code)
		      || (-1 == code)) {
			outer.lastBadHtml = url;
		}
	}

	final Radio114375 outer;

	final AudioItem item;
}
