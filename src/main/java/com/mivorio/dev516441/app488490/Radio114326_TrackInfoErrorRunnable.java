package com.mivorio.dev516441.app488490;

final class Radio114326_TrackInfoErrorRunnable
    implements Runnable
{

            @Override
            public final void run()
            {
                this$0.removeDialog(3);
                this$0.currentTask = null;
                this$0.pendingItem = null;
                // On this path only the item's title and description are known; the other fields
                // are blanked before dialog 2 opens.
                this$0.trackInfoTitle = val$item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                this$0.trackInfoScrollY = 0;
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
                // The label marks that this info came from the error path.
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
            }

            final Radio114326 this$0;
            final AudioItem val$item;

        Radio114326_TrackInfoErrorRunnable(Radio114326 radio114326, AudioItem audioitem)
        {
            this$0 = radio114326;
            val$item = audioitem;
        }

}
