package com.mivorio.dev516441.app488490;

final class Radio114316_TrackInfoErrorRunnable implements Runnable
{
    final /* synthetic */ Radio114316 this$0;
    private final /* synthetic */ AudioItem val$item;
    
    Radio114316_TrackInfoErrorRunnable(final Radio114316 radio114316, final AudioItem val$item) {
        this.this$0 = radio114316;
        this.val$item = val$item;
    }
    
    /**
     * Fallback when metadata cannot be read: the same dialog as with metadata, but only title and
     * description are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // Shown only after every field is set, so no stale values appear.
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
