package com.mivorio.dev516441.app488490;

final class Radio114316_MediaMetadataCallback implements MetadataCallback
{
    final /* synthetic */ Radio114316 this$0;
    private final /* synthetic */ AudioItem val$item;
    
    Radio114316_MediaMetadataCallback(final Radio114316 radio114316, final AudioItem val$item) {
        this.this$0 = radio114316;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final MediaMetadata mediaMetadata) {
        // Dialog 3 is removed before any fields change so dialog 2 shows the new values.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without metadata, artist, album and year are blanked so values from a previously shown
        // track do not remain.
        if (mediaMetadata != null) {
            this.this$0.trackInfoArtist = mediaMetadata.artist;
            this.this$0.trackInfoAlbum = mediaMetadata.album;
            this.this$0.trackInfoYear = mediaMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is treated as showing track info.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
