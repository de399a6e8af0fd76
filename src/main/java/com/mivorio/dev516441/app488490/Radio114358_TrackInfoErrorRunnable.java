package com.mivorio.dev516441.app488490;

final class Radio114358_TrackInfoErrorRunnable implements Runnable {
	final Radio114358 this$0;
	final AudioItem item;
	Radio114358_TrackInfoErrorRunnable(Radio114358 radio, AudioItem item) { this.this$0 = radio; this.item = item; }

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
