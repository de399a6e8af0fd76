package com.mivorio.dev516441.app488490;

/**
 * Fallback used when metadata cannot be read. It shows only the item's title and description, with
 * all other fields empty.
 */
final class Shoutcastradio_1580736672_e0a54a6668_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1580736672_e0a54a6668
            this$0;
    final AudioItem val$item;

    Shoutcastradio_1580736672_e0a54a6668_TrackInfoErrorRunnable(Shoutcastradio_1580736672_e0a54a6668 shoutcastradio_1580736672_e0a54a6668, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1580736672_e0a54a6668;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        // Unlike the metadata callback, access$5400 runs here before the fields are assigned.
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
}
