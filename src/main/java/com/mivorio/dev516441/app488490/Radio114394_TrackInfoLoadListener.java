/*
 * Passes a stream-info result for the item given at construction to Radio114394.showTrackInfo. A
 * failure shows nothing and dismisses nothing; it only records HTML in lastBad7Html for some
 * codes.
 */
package com.mivorio.dev516441.app488490;

/**
 * Callback for the stream info request: shows the track info when it
 * arrives and keeps the HTML of certain failures.
 */
final class Radio114394_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Radio114394 outer;
    final AudioItem item;

	Radio114394_TrackInfoLoadListener(Radio114394 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
    }

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 store the HTML. Any other reason leaves lastBad7Html unchanged.
		if (reason == -3 || reason == -1) {
			outer.lastBad7Html = html;
		}
	}
}
