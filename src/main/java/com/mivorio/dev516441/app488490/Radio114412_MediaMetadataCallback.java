/*
 * Runs when the metadata read for one item on Radio114412 ends. currentTask and trackForInfo are
 * cleared so no lookup is pending, then the trackInfo fields are written before showDialog(2) is
 * called.
 */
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
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null. The
        // Shoutcast field is always cleared.
        if (mediaMetadata != null)
        {
            radio.trackInfoArtist = mediaMetadata.artist;
            radio.trackInfoAlbum = mediaMetadata.album;
            radio.trackInfoYear = mediaMetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        // On both the metadata path and the error path, the title and description come from the
        // item.
        radio.trackInfoDescription = item.description;
        // Each showing starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackForInfo = null;
        radio.showDialog(2);
        // Labelled MediaMetadata to tell this path apart from the error fallback in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio114412 radio;
    final AudioItem item;

    Radio114412_MediaMetadataCallback(Radio114412 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
