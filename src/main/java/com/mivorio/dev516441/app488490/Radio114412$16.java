package com.mivorio.dev516441.app488490;

/**
 * Fills the track-info fields for one item from its metadata, then swaps dialog 3 for dialog 2.
 */
final class Radio114412$16
    implements MetadataCallback
{

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata)
    {
        this$0.removeDialog(3);
        Radio114412.access$5200(this$0);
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
        Radio114412.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio114412.access$5400(this$0);
        this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio114412 this$0;
    final AudioItem val$item;

    Radio114412$16(Radio114412 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
