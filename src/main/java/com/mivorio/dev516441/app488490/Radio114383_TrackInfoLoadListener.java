package com.mivorio.dev516441.app488490;

final class Radio114383_TrackInfoLoadListener implements StreamInfoTask.Callback {

	final Radio114383 radio;
	final AudioItem item;

	Radio114383_TrackInfoLoadListener(final Radio114383 paramRadio, final AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo si) {
		this.radio.showTrackInfo(this.item, si);
	}

	@Override
	public final void onError(final String msg, final int err) {
		// Only error codes -3 and -1 store the message; all other codes are ignored.
		if ((err == -3) || (err == -1))
			this.radio.lastBadHtml = msg;
	}
}
