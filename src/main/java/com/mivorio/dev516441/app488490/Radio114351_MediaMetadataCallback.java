/*
 * MetadataCallback for Radio114351 that removes dialog 3, clears infoTask and pendingTrackItem,
 * copies the AudioItem's title and description and any MediaMetadata values into the trackInfo
 * fields, and opens dialog 2. The shoutcast field is emptied and the scroll offset reset to 0 on
 * every call. An analytics event labelled MediaMetadata is logged after the dialog is requested.
 */
package com.mivorio.dev516441.app488490;

    final class Radio114351_MediaMetadataCallback implements MetadataCallback
{
    final Radio114351 radio;
    final AudioItem item;

    Radio114351_MediaMetadataCallback(Radio114351 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // Null metadata blanks the artist, album and year fields instead of leaving values from an
        // earlier track.
        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before updateTrackInfoViews so the views show this item.
        // showingTrackInfo is set before the dialog opens.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared only after all the trackInfo fields are written.
        radio.pendingTrackItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
