/*
 * Converts the metadata read for one AudioItem into Radio114376's track info fields and opens
 * dialog 2 for them. Dialog 3 is closed and trackInfoTask cleared first. Title and description
 * always come from the item, and artist, album and year come from the metadata, falling back to
 * empty strings.
 */
package com.mivorio.dev516441.app488490;

final class Radio114376_MediaMetadataCallback implements MetadataCallback {
   final Radio114376 radio;
   final AudioItem item;

   Radio114376_MediaMetadataCallback(Radio114376 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(final MediaMetadata metadata) {
      // The track info fields are filled before showDialog(2), so the dialog is built from this
      // item.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      if (metadata != null) {
         this.radio.trackInfoArtist = metadata.artist;
         this.radio.trackInfoAlbum = metadata.album;
         this.radio.trackInfoYear = metadata.year;
      } else {
         // Empty strings instead of null when no metadata arrived, so values from an earlier track
         // are not shown.
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      // Always cleared on this path, whether or not metadata is present.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      // pendingTrackInfoItem is cleared only now, just before the dialog opens. The error runnable
      // clears it before filling the fields.
      this.radio.pendingTrackInfoItem = null;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
