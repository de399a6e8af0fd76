/*
 * Relays a StreamInfoTask result for one AudioItem to Radio114358, pairing successful stream info
 * with the item fixed at construction.
 */
package com.mivorio.dev516441.app488490;

final class Radio114358_TrackInfoLoadListener implements StreamInfoTask.Callback {
	final Radio114358 radio;
	final AudioItem item;
	Radio114358_TrackInfoLoadListener(Radio114358 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String badHtml, int status) {
		// Only statuses -3 and -1 keep the returned HTML. Other failures are ignored here.
		if ((status == -3) || (status == -1)) {
			// Overwrites any earlier value; nothing in this class reads or clears it.
			radio.lastBadHtml = badHtml;
		}
	}
}
