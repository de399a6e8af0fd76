/*
 * Completes a metadata lookup for one item on Shoutcastradio_1580736751_04787d6533, using its
 * named dialog constants. trackInfoTask and trackInfoItem are cleared so nothing stays pending,
 * the trackInfo fields are filled from the item and any metadata, and DIALOG_SHOW_TRACK_INFO is
 * opened. The item is bound when the callback is built, so the result is always written for the
 * item given at construction.
 */
package com.mivorio.dev516441.app488490;

final class Shoutcastradio_1580736751_04787d6533_MediaMetadataCallback implements MetadataCallback {
   final Shoutcastradio_1580736751_04787d6533 outer;
   final AudioItem item;

   Shoutcastradio_1580736751_04787d6533_MediaMetadataCallback(Shoutcastradio_1580736751_04787d6533 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadata(MediaMetadata metadata) {
      // Dialog 3 is dismissed before the track info fields are filled and dialog 2 is shown.
      this.outer.removeDialog(Shoutcastradio_1580736751_04787d6533.DIALOG_GET_TRACK_INFO);
      this.outer.trackInfoTask = null;
      this.outer.trackInfoTitle = this.item.title;
      // A null metadata still shows the dialog, with artist, album and year set to empty strings
      // rather than null.
      if(metadata != null) {
         this.outer.trackInfoArtist = metadata.artist;
         this.outer.trackInfoAlbum = metadata.album;
         this.outer.trackInfoYear = metadata.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // Blanked even when metadata is present, so no earlier Shoutcast value shows.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // Each showing starts at the top of the description.
      this.outer.trackInfoScrollY = 0;
      // showingTrackInfo is set before showDialog(2) is called.
      this.outer.showingTrackInfo = true;
      this.outer.trackInfoItem = null;
      this.outer.showDialog(Shoutcastradio_1580736751_04787d6533.DIALOG_SHOW_TRACK_INFO);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
