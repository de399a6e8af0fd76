package com.mivorio.dev516441.app488490;

    final class Radio114351_TrackInfoErrorRunnable implements Runnable
{
    final Radio114351 this$0;
    final AudioItem val$item;

    Radio114351_TrackInfoErrorRunnable(Radio114351 radio114351, AudioItem audioitem)
    {
        this$0 = radio114351;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This fallback shows only the item's own title and description. The analytics label marks
        // that this path was used.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrackItem = null;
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
}
