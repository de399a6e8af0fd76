/*
 * Fills Radio114363's track info fields for one AudioItem from a metadata read and then opens
 * dialog 2 to display them. Title and description always come from the item. Artist, album and
 * year come from the metadata, or become empty strings when it is null.
 */
package com.mivorio.dev516441.app488490;

final class Radio114363_MediaMetadataCallback implements MetadataCallback {
	final Radio114363 radio;
    final AudioItem item;
    Radio114363_MediaMetadataCallback(Radio114363 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Closes dialog 3 before dialog 2 is shown with the new info.
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast info is cleared on this path whether or not metadata arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
