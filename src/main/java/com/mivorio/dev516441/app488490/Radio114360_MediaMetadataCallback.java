package com.mivorio.dev516441.app488490;

/**
 * Fills the track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Radio114360_MediaMetadataCallback implements MetadataCallback {
    
    final com.mivorio.dev516441.app488490.Radio114360 this$0;

    Radio114360_MediaMetadataCallback(com.mivorio.dev516441.app488490.Radio114360 radio, com.mivorio.dev516441.app488490.AudioItem item) {
        super();
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this$0.removeDialog(3);
        this$0.asyncTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Without metadata, artist, album and year are emptied rather than kept from a previous
        // track. Title and description always come from the item.
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final com.mivorio.dev516441.app488490.AudioItem val$item;

}
