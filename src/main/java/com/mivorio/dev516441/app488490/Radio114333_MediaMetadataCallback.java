package com.mivorio.dev516441.app488490;

/**
 * Shows the track info dialog filled from the retrieved media metadata.
 *
 */
final class Radio114333_MediaMetadataCallback implements MetadataCallback {
	final /* synthetic */ Radio114333 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio114333_MediaMetadataCallback(Radio114333 radio114333, AudioItem audioitem) {
		this$0 = radio114333;
		val$item = audioitem;
	}

	@Override
    public final void onMetadata(MediaMetadata metadata) {
        // 3: progress dialog
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            // When there is no metadata, these fields are blanked so the dialog does not show
            // values left from an earlier track.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Every field is set before showDialog(2) so the dialog opens with this item's values.
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        // 2: track info dialog
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");		
	}
}
