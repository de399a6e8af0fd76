/*
 * Stores the track info of one AudioItem on Radio114374 from a metadata read and then opens dialog
 * 2 to display it. Title and description are always taken from the item, and artist, album and
 * year from the metadata when it is not null. trackShoutcast is always emptied.
 */
package com.mivorio.dev516441.app488490;

final class Radio114374_MediaMetadataCallback implements MetadataCallback
{
    final Radio114374 radio;
    final AudioItem item;

    Radio114374_MediaMetadataCallback(Radio114374 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata)
    {
        // Dialog 3 and the pending lookup are cleared before dialog 2 shows the new info.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoItem is set to null just before dialog 2 opens, after all fields hold the new
        // values.
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
