package com.mivorio.dev516441.app488490;

/**
 * Shows the same track-info dialog as the metadata path with only title and description. Artist,
 * album, year and Shoutcast are blank.
 */
final class Radio114412_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackForInfo = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label separates this fallback from the MediaMetadata path in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio114412 this$0;
    final AudioItem val$item;

    Radio114412_TrackInfoErrorRunnable(Radio114412 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
