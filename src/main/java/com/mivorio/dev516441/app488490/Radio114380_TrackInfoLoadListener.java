/*
 * Routes a StreamInfoTask result for one AudioItem to Radio114380. Successful info goes to
 * showTrackInfo with the item fixed at construction, and error codes -3 and -1 store the error
 * string in lastBadHtml.
 */
package com.mivorio.dev516441.app488490;

/** Receives the stream information requested for an audio item. */
final class Radio114380_TrackInfoLoadListener implements StreamInfoTask.Callback {
	final Radio114380 owner;
	final AudioItem item;

	Radio114380_TrackInfoLoadListener(Radio114380 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// The url is kept only for these two error codes. Other errors are dropped without any
		// feedback from here.
		if ((code == -3) || (code == -1)) {
			owner.lastBadHtml = url;
		}
	}
}
