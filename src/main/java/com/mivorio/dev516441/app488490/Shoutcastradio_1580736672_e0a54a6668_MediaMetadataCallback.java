package com.mivorio.dev516441.app488490;

/**
 * Fills the track info fields from metadata for one item, then shows dialog 2 in place of dialog
 * 3.
 */
final class Shoutcastradio_1580736672_e0a54a6668_MediaMetadataCallback implements MetadataCallback {
    final Shoutcastradio_1580736672_e0a54a6668
            this$0;
    final AudioItem val$item;

    Shoutcastradio_1580736672_e0a54a6668_MediaMetadataCallback(Shoutcastradio_1580736672_e0a54a6668 shoutcastradio_1580736672_e0a54a6668, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1580736672_e0a54a6668;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Null metadata leaves the artist, album and year fields empty rather than null.
        if (metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, even when metadata is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
        // The analytics label tells this path apart from the AssetFileDescriptor error path.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
