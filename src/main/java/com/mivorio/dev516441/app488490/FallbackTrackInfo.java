package com.mivorio.dev516441.app488490;

/**
 * Shows track info with only title and description. All other fields are cleared so earlier values
 * don't linger.
 */
final class FallbackTrackInfo implements Runnable {
	final Shoutcastradio_1580737217_eede31a36a outer;
	final AudioItem item;

	FallbackTrackInfo(Shoutcastradio_1580737217_eede31a36a shoutcastradio_1580737217_eede31a36a,
					  AudioItem item) {
		outer = shoutcastradio_1580737217_eede31a36a;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Shoutcastradio_1580737217_eede31a36a.access$5200(outer);
		Shoutcastradio_1580737217_eede31a36a.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Shoutcastradio_1580737217_eede31a36a.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
