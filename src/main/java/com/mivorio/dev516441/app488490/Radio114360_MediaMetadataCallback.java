/*
 * Turns the result of a metadata read for one AudioItem into the track info state of Radio114360
 * and opens dialog 2 to display it. The item's title and description are always used, while
 * artist, album and year come from the metadata when it is present.
 */
package com.mivorio.dev516441.app488490;

/**
 * Fills the track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Radio114360_MediaMetadataCallback implements MetadataCallback {
    
    final Radio114360 radio;

    Radio114360_MediaMetadataCallback(Radio114360 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        radio.removeDialog(3);
        radio.asyncTask = null;
        radio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are emptied rather than kept from a previous
        // track. Title and description always come from the item.
        if (metadata != null) {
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingItem is cleared only after the fields are filled, which is the reverse of the
        // error fallback's order.
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;

}
