package com.mivorio.dev516441.app488490;

/**
 * Fills the track-info fields for one item from its metadata, then swaps dialog 3 for dialog 2.
 */
final class Radio114412_MediaMetadataCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata)
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null. The
        // Shoutcast field is always cleared.
        if (mediaMetadata != null)
        {
            this$0.trackInfoArtist = mediaMetadata.artist;
            this$0.trackInfoAlbum = mediaMetadata.album;
            this$0.trackInfoYear = mediaMetadata.year;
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
        this$0.trackForInfo = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio114412 this$0;
    final AudioItem val$item;

    Radio114412_MediaMetadataCallback(Radio114412 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
