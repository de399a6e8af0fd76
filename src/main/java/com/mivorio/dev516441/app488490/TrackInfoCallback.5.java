package com.mivorio.dev516441.app488490;

final class TrackInfoCallback implements StreamInfoTask.Callback {
	final Shoutcastradio_1580737217_eede31a36a outer;
	final AudioItem item;

	TrackInfoCallback(Shoutcastradio_1580737217_eede31a36a shoutcastradio_1580737217_eede31a36a,
					  AudioItem item) {
		outer = shoutcastradio_1580737217_eede31a36a;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Shoutcastradio_1580737217_eede31a36a.access$3100(outer, item, info);
	}

	@Override
	public final void onError(String url, int httpResponseCode) {
		// Only codes -1 and -3 record the URL in lastBadHtml. Every other error code is ignored
		// here.
		if (httpResponseCode == -3 || httpResponseCode == -1) {
			outer.lastBadHtml = url;
		}
	}
}
