package com.mivorio.dev516441.app488490;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio114396 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio114396 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Unlike MetadataResultCallback,
     * updateTrackInfoState runs before the fields are set.
     */
    @Override public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
