/*
 * MetadataCallback for Radio114349 that fills the activity's trackInfo fields from the captured
 * AudioItem and an optional MediaMetadata, then opens dialog 2 in place of dialog 3. trackInfoTask
 * and gettingTrackInfoItem are both set to null, showingTrackInfo is set true before
 * showDialog(2), and an analytics event labelled MediaMetadata is sent last.
 */
package com.mivorio.dev516441.app488490;

final class Radio114349_MediaMetadataCallback implements MetadataCallback {
   final Radio114349 radio;
   final AudioItem item;

   Radio114349_MediaMetadataCallback(Radio114349 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(MediaMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      if(metadata != null) {
         this.radio.trackInfoArtist = metadata.artist;
         this.radio.trackInfoAlbum = metadata.album;
         this.radio.trackInfoYear = metadata.year;
      } else {
         // Without metadata, artist, album and year become empty strings rather than null, so
         // nothing from a previous track is shown.
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // Always blank on this path.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // Each shown item starts with its scroll offset at 0.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.gettingTrackInfoItem = null;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
