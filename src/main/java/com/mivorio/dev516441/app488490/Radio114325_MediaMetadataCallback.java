/*
 * Receives metadata for one captured audio item and displays it. It clears trackInfoTask and
 * pendingTrackItem, sets the title, artist, album, year, shoutcast and description fields, and
 * shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev516441.app488490;

final class Radio114325_MediaMetadataCallback implements MetadataCallback {
   final Radio114325 radio;
   final AudioItem item;

   Radio114325_MediaMetadataCallback(Radio114325 radio114325, AudioItem audioitem) {
      super();
      radio = radio114325;
      item = audioitem;
   }

   /**
    * Dialog 3 is removed before dialog 2 is shown.
    */
   @Override
   public final void onMetadata(MediaMetadata mediaMetadata) {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      // Without metadata the fields are set to empty strings, so the views show blanks instead of
      // values from an earlier track.
      if (mediaMetadata != null) {
         radio.trackInfoArtist = mediaMetadata.artist;
         radio.trackInfoAlbum = mediaMetadata.album;
         radio.trackInfoYear = mediaMetadata.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      // Shoutcast text is always emptied here, with or without metadata.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // All fields are assigned before the views are updated and the dialog is shown.
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.pendingTrackItem = null;
      radio.showDialog(2);
      // The "MediaMetadata" label keeps this path apart from the error fallback in analytics.
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
