package com.mivorio.dev516441.app488490;

final class Radio114375$17 implements Runnable {
	Radio114375$17(Radio114375 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio114375.access$5200(outer);
		Radio114375.access$5400(outer);
		// Same fields as the metadata callback, but everything except title and description is
		// blanked. access$5400 runs before the fields are set here.
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio114375.access$5000(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio114375 outer;

	final AudioItem item;
}
