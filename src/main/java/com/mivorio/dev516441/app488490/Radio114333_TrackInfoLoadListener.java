/*
 * Callback that binds one AudioItem to a Radio114333 activity for a StreamInfoTask. A successful
 * result goes to showTrackInfo together with that item. An error never calls showTrackInfo and can
 * at most record the HTML.
 */
package com.mivorio.dev516441.app488490;

/**
 * Handler invoked when the StreamInfoTask has completed.
 *
 */
final class Radio114333_TrackInfoLoadListener implements StreamInfoTask.Callback {
	final Radio114333 radio;
	final AudioItem item;

	Radio114333_TrackInfoLoadListener(Radio114333 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

	@Override
	public final void onError(String htmlOutput, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the activity. Every other code is
		// ignored.
		switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadTrackInfoHtml = htmlOutput;
                break;
		}
	}
}
