package com.mivorio.dev516441.app488490;

/**
 * Shows track info with only the item's title and description, clearing the other fields. Unlike
 * $16, access$5400 runs before the fields are set.
 */
final class Radio114360_TrackInfoErrorRunnable implements Runnable {
    
    final com.mivorio.dev516441.app488490.Radio114360 this$0;

    Radio114360_TrackInfoErrorRunnable(com.mivorio.dev516441.app488490.Radio114360 radio, com.mivorio.dev516441.app488490.AudioItem audioitem) {
        super();
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.asyncTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final com.mivorio.dev516441.app488490.AudioItem val$item;

}
