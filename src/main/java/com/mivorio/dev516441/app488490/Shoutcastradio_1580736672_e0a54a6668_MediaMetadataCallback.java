/*
 * Completes a metadata lookup for one item on Shoutcastradio_1580736672_e0a54a6668. infoTask and
 * pendingItem are cleared so no lookup stays pending, the trackInfo fields are written from the
 * item and the metadata, and dialog 3 is swapped for dialog 2. The item is bound at construction,
 * so a late result still describes the track it was started for.
 */
package com.mivorio.dev516441.app488490;

/**
 * Fills the track info fields from metadata for one item, then shows dialog 2 in place of dialog
 * 3.
 */
final class Shoutcastradio_1580736672_e0a54a6668_MediaMetadataCallback implements MetadataCallback {
    final Shoutcastradio_1580736672_e0a54a6668
            radio;
    final AudioItem item;

    Shoutcastradio_1580736672_e0a54a6668_MediaMetadataCallback(Shoutcastradio_1580736672_e0a54a6668 radio, AudioItem item)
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
        // Null metadata leaves the artist, album and year fields empty rather than null.
        if (metadata != null)
        {
            // Values are copied as given, so a null artist inside non-null metadata passes
            // through.
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, even when metadata is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each showing starts at the top of the description.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        // The analytics label tells this path apart from the AssetFileDescriptor error path.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
