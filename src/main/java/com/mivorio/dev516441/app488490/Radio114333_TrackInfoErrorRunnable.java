package com.mivorio.dev516441.app488490;

/**
 * Shows the track info dialog without metadata when it could not be read.
 *
 */
final class Radio114333_TrackInfoErrorRunnable implements Runnable {
	final /* synthetic */ Radio114333 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio114333_TrackInfoErrorRunnable(Radio114333 radio114333, AudioItem audioitem) {
		this$0 = radio114333;
		val$item = audioitem;
	}

	@Override
    public final void run() {
        // 3: progress dialog
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        // Fills the same fields as the metadata path, with artist, album and year blanked because
        // no metadata could be read.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog opens with this item's values.
        this$0.showingTrackInfo = true;
        // 2: track info dialog
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
