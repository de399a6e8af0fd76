package com.mivorio.dev516441.app488490;

    final class Radio114351_MediaMetadataCallback implements MetadataCallback
{
    final Radio114351 this$0;
    final AudioItem val$item;

    Radio114351_MediaMetadataCallback(Radio114351 radio114351, AudioItem audioitem)
    {
        this$0 = radio114351;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Null metadata blanks the artist, album and year fields instead of leaving values from an
        // earlier track.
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All fields are set before updateTrackInfoViews so the views show this item.
        // showingTrackInfo is set before the dialog opens.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
