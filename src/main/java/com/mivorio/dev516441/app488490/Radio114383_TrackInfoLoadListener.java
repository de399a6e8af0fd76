/*
 * Links one stream-info request on Radio114383 to the AudioItem it was started for, so a later
 * result reaches showTrackInfo paired with that item and a failure shows nothing to the user.
 */
package com.mivorio.dev516441.app488490;

final class Radio114383_TrackInfoLoadListener implements StreamInfoTask.Callback {

	final Radio114383 radio;
	final AudioItem item;

	Radio114383_TrackInfoLoadListener(final Radio114383 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo si) {
		this.radio.showTrackInfo(this.item, si);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only error codes -3 and -1 store the url; all other codes are ignored.
		if ((code == -3) || (code == -1))
			this.radio.lastBadHtml = url;
	}
}
