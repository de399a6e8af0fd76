package com.mivorio.dev516441.app488490;

final class Radio114374$16 implements MetadataCallback
{
    final Radio114374 radio;
    final AudioItem item;

    Radio114374$16(Radio114374 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata)
    {
        // Dialog 3 and the metadata timeout are cleared before dialog 2 shows the new info.
        radio.removeDialog(3);
        radio.cancelMetadataTimeout();
        radio.trackTitle = item.title;
        if (metadata != null)
        {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        }
        else
        {
            // Null metadata leaves blanks rather than nulls, so the previous track's artist, album
            // and year never remain.
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.cacheTrackInfo();
        radio.showingTrackInfo = true;
        radio.dismissTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
