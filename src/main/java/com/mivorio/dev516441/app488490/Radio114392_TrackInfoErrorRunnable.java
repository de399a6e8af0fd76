package com.mivorio.dev516441.app488490;

final class Radio114392_TrackInfoErrorRunnable implements Runnable {
	Radio114392_TrackInfoErrorRunnable(Radio114392 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio114392 this$0;
	final AudioItem val$audioItem;
}
