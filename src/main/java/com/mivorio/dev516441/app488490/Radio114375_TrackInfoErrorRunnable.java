/*
 * Fallback for a failed metadata read of one AudioItem. Radio114375 still shows dialog 2, filled
 * only from the item's title and description.
 */
package com.mivorio.dev516441.app488490;

final class Radio114375_TrackInfoErrorRunnable implements Runnable {
	Radio114375_TrackInfoErrorRunnable(Radio114375 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrack = null;
		// Same fields as the metadata callback, but everything except title and description is
		// blanked. pendingTrack is cleared before the fields are set here.
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShown = true;
		outer.showDialog(2);
		// The event label differs from the metadata callback's, so the two outcomes can be told
		// apart.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio114375 outer;

	final AudioItem item;
}
