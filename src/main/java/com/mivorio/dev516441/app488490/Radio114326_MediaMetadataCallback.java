package com.mivorio.dev516441.app488490;

final class Radio114326_MediaMetadataCallback implements MetadataCallback
{

            @Override
            public final void onMetadata(MediaMetadata mediametadata)
            {
                this$0.removeDialog(3);
                this$0.currentTask = null;
                this$0.trackInfoTitle = val$item.title;
                // If the metadata is null, artist, album and year are blanked so nothing from an
                // earlier track stays.
                if (mediametadata != null)
                {
                    this$0.trackInfoArtist = mediametadata.artist;
                    this$0.trackInfoAlbum = mediametadata.album;
                    this$0.trackInfoYear = mediametadata.year;
                } else
                {
                    this$0.trackInfoArtist = "";
                    this$0.trackInfoAlbum = "";
                    this$0.trackInfoYear = "";
                }
                // The shoutcast field is always cleared on this path.
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                this$0.trackInfoScrollY = 0;
                this$0.showingTrackInfo = true;
                this$0.pendingItem = null;
                // All fields and showingTrackInfo are set before dialog 2 is shown. The analytics
                // label records the metadata source.
                this$0.showDialog(2);
                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
            }

            final Radio114326 this$0;
            final AudioItem val$item;

        Radio114326_MediaMetadataCallback(Radio114326 radio114326, AudioItem audioitem)
        {
            this$0 = radio114326;
            val$item = audioitem;
        }

}
